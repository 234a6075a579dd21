/*
 * Plays one prepared sample array on the player's shared AudioTrack from a worker thread. It stops
 * the track, optionally attaches a BassBoost at strength 0 to the track's session, starts playback
 * and writes every sample in one call. It then stops the track and releases the effect. Any
 * exception is printed and the run ends.
 */
package mpos.sdk.lib.audio;

import android.media.audiofx.BassBoost;
import android.util.Log;

/**
 * 播放音频任务
 */
final class PlaybackTask implements Runnable {

	private MainPlayer player = null; // player主对象
	private short[] samples = null; // 短整型采样数组

	/**
	 * 构造函数
	 * 
	 * @param player
	 *            MainPlayer主对象
	 * @param shortArray
	 *            短整型数组
	 */
	PlaybackTask(MainPlayer player, short[] shortArray) {
		this.player = player;
		samples = shortArray;
	}

	/**
	 * 执行音频任务
	 */
	@Override
	public final void run() {
		try {
			if (player.audioTrack == null)
				return;
			// 播放之前先停止上一条命令，注意，一定要这么做
			player.audioTrack.stop();
			BassBoost bb = null;
			try {
				// 是否打开声音增强开关？
				if (player.bassBoostEnabled) {
					bb = new BassBoost(0, player.audioTrack.getAudioSessionId());
					bb.setStrength((short) 0);
					bb.setEnabled(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 播放指令
			player.audioTrack.play();
			// In stream mode, write returns the number of shorts queued, which can be fewer than
			// samples.length or a negative error code.
			int sent = player.audioTrack.write(samples, 0, samples.length);
			if (MainPlayer.debugEnabled)
				Log.d(MainPlayer.Player_TAG, "Short sent: " + sent);

			player.audioTrack.stop();
			if (bb != null) {
				bb.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
