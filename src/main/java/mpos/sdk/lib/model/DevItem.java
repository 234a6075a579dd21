/*
 * Holds a found Bluetooth device's name, address, bond flag and signal strength as public mutable
 * fields. Equality uses the address and bond flag, plus the name when this item's name is
 * non-null, and ignores the signal strength.
 */
package mpos.sdk.lib.model;

/**
 * 封装device实体
 */

public class DevItem 
{
	public String dev_name;
	public String dev_address;
	public boolean dev_isBond;
	public int dev_rssi;
	
	public DevItem( String name, String address, boolean isBond, int rssi )
	{
		this.dev_name = name;
		this.dev_address = address;
		this.dev_isBond = isBond;
		this.dev_rssi = rssi;
		
	}

	@Override
	public boolean equals(Object o)
	{
		if( o == this ) return true;
		if( !(o instanceof DevItem) ) return false;
		// A null name on this side skips the name test, so such an item equals any item with the
		// same address and bond flag. dev_address must be non-null.
		if( dev_name != null && !dev_name.equals( ((DevItem)o).dev_name) ) return false;
		if( !dev_address.equals( ((DevItem)o).dev_address) ) return false;
		if( dev_isBond != ((DevItem)o).dev_isBond ) return false;
		
		return true;
		
	}

	// The name is left out, because equals ignores it when this item has none.
	@Override
	public int hashCode()
	{
		return dev_address.hashCode() * 31 + (dev_isBond ? 1 : 0);
	}
}
