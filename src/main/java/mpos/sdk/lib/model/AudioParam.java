/*
 * Plain holder of audio settings; AudioLibTest sets sample_rate, v_range and tolerance_time, and
 * getRecorderVRange returns v_range.
 */
package mpos.sdk.lib.model;

/**
 * 音频参数 (AudioLib, MainRecorder)
 */
public class AudioParam
{
	public int sample_rate;
	public boolean issound_effect;
	public short v_range;
	public int tolerance_time;
}
