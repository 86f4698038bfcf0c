/*
 * Reads fixed-size controller reports from a Bluetooth input stream on its own thread, decodes
 * them into button and axis state, and broadcasts that state to the app's own package after every
 * read. readLoop marks the shared connector flag connected, then loops while both isRunning and
 * driverRunning are true. Each pass converts every signed byte to 0..255 and passes the report to
 * parseReport. parseReport switches on the report id in data[1] and overwrites entries of
 * buttonStates and analogValues in place. Eleven read or broadcast failures end the loop,
 * broadcast a disconnect, drop the device from BluetoothInstance and close the stream.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

public class GamesirDataParser implements Runnable 
{
	private BluetoothDevice 						device;
	private InputStream 							inputStream;
	
	/**
	 * Indices 0-3 hold stick axes in -1..1 and 4-5 the triggers in 0..1. Indices 6-7 hold the
	 * D-pad as x and y, each -1, 0 or 1, with y -1 meaning up.
	 */
	float[] analogValues = new float[8];
	/**
	 * Each entry is 0 or 1; indices 10-13 mirror the D-pad bits in hatchange, and index 16 is
	 * written by both report ids.
	 */
	int[] buttonStates = new int[17];

	/**
	 * Holds the latest report formatted as 17 button values then 8 axis values, each followed by a
	 * comma.
	 */
	private String lastData = "";
	private StringBuilder dataBuilder = new StringBuilder();
	private Context context;
	
	/**
	 * Allows the read loop to run; readLoop calls it itself on start.
	 */
	public void startDriver()
	{
		driverRunning = true;
	}

	public void stopDriver()
	{
		driverRunning = false;
	}

	// D-pad direction bits: 1 up, 2 down, 4 left, 8 right
	public int 	hatchange;
	/**
	 * Volatile because the connector stops the driver from another thread; the loop checks it only
	 * between reads.
	 */
	private volatile boolean					driverRunning 			= false;
	
	private static final int 				READ_DATA_LENGTH 		= 12;

	public volatile boolean isRunning = true;
	boolean enabled = true;
	public GamesirDataParser(BluetoothDevice device, InputStream inputStream, Context context) 
	{
		this.device = device;
		this.inputStream = inputStream;
		this.context = context;
		// One intent is built here and reused for every report; readLoop overwrites its extras
		// before each broadcast.
		keyIntent = new Intent();
		keyIntent.setAction("KEY_CODE_FROM_SERVICE_SDK");
		keyIntent.setPackage(context.getPackageName());
	}
	public static final String DRIVER_NAME 			= "HID.";
	public static final String DISPLAY_NAME			= "Wiimote (HID)";
	private String getDriverName()
	{
		return DRIVER_NAME;
	}
	private Intent keyIntent;
	
	@Override
	public void run() 
	{
		readLoop();
	}
	private void parseReport(int[] data)
	{
		// Report id 18 updates only buttonStates[16]; id 196 carries the full state; any other id
		// leaves all state unchanged.
		switch (data[1])
		{
		case 18:
			{	
				if ((data[2] & 8) == 8) 
				{
					if (buttonStates[16] != 1)	
					{
						buttonStates[16] = 1;
					}
				}
				else 
				{
					if (buttonStates[16] != 0)
					{
						buttonStates[16] = 0;
					}
				}
			}
			break;
		case 196:
			{
				float LJ_x = normalizeAxis(data[2]);
				analogValues[0] = LJ_x;
				float LJ_y = normalizeAxis(data[3]);
				analogValues[1] = LJ_y;
				float RJ_x = normalizeAxis(data[4]);
				analogValues[2] = RJ_x;
				float RJ_y = normalizeAxis(data[5]);
				analogValues[3] = RJ_y;

				// Example: raw 250 gives 0.9804, above 0.98, so it snaps to 1. The low cutoff
				// 0.002 is below 1/255, so only raw 0 becomes 0.
				float LT = data[6] / 255f;
				// Triggers map raw 0..255, released to fully pressed, onto 0..1.
				if (LT > 0.98)
					LT = 1;
				if (LT < 0.002)
					LT = 0;
				analogValues[4] = LT;

				float RT = data[7] / 255f;
				if (RT > 0.98)
					RT = 1;
				if (RT < 0.002)
					RT = 0;
				analogValues[5] = RT;

				// data[8] bits 1, 2, 8, 16, 0x40 and 0x80 set buttons 0 to 5 in that order. Each
				// button is written on every report, so a cleared bit releases it.
				if ((data[8] & 1) == 1) 
				{
					if (buttonStates[0] != 1)
					{
						buttonStates[0] = 1;
					}
				} 
				else 
				{
					if (buttonStates[0] != 0) 
					{
						buttonStates[0] = 0;
					}
				}
				if ((data[8] & 2) == 2) 
				{
					if (buttonStates[1] != 1)
					{
						buttonStates[1] = 1;
					}
				} 
				else 
				{
					if (buttonStates[1] != 0) 
					{
						buttonStates[1] = 0;
					}
				}
				if ((data[8] & 8) == 8) 
				{
					if (buttonStates[2] != 1)
					{
						buttonStates[2] = 1;
					}
				} 
				else 
				{
					if (buttonStates[2] != 0) 
					{
						buttonStates[2] = 0;
					}
				}

				if ((data[8] & 16) == 16) 
				{
					if (buttonStates[3] != 1)
					{
						buttonStates[3] = 1;
					}
				} 
				else 
				{
					if (buttonStates[3] != 0) 
					{
						buttonStates[3] = 0;
					}
				}

				if ((data[8] & 0x40) == 0x40) 
				{
					if (buttonStates[4] != 1)
					{
						buttonStates[4] = 1;
					}
				} 
				else 
				{
					if (buttonStates[4] != 0) 
					{
						buttonStates[4] = 0;
					}
				}
				
				if ((data[8] & 0x80) == 0x80) 
				{
					if (buttonStates[5] != 1)
					{
						buttonStates[5] = 1;
					}
				} 
				else 
				{
					if (buttonStates[5] != 0) 
					{
						buttonStates[5] = 0;
					}
				}

				// data[9] bits 1, 2, 4 and 8 set buttons 6 to 9, bit 16 sets button 16, and bits
				// 32 and 64 set buttons 14 and 15.
				if ((data[9] & 1) == 1) 
				{
					if (buttonStates[6] != 1)
					{
						buttonStates[6] = 1;
					}
				} 
				else 
				{
					if (buttonStates[6] != 0) 
					{
						buttonStates[6] = 0;
					}
				}
				if ((data[9] & 2) == 2) 
				{
					if (buttonStates[7] != 1)
					{
						buttonStates[7] = 1;
					}
				} 
				else 
				{
					if (buttonStates[7] != 0) 
					{
						buttonStates[7] = 0;
					}
				}
				if ((data[9] & 16) == 16) 
				{
					if (buttonStates[16] != 1)
					{
						buttonStates[16] = 1;
					}
				} 
				else 
				{
					if (buttonStates[16] != 0) 
					{
						buttonStates[16] = 0;
					}
				}
				
				if ((data[9] & 4) == 4) 
				{
					if (buttonStates[8] != 1)
					{
						buttonStates[8] = 1;
					}
				} 
				else 
				{
					if (buttonStates[8] != 0) 
					{
						buttonStates[8] = 0;
					}
				}

				if ((data[9] & 8) == 8) 
				{
					if (buttonStates[9] != 1)
					{
						buttonStates[9] = 1;
					}
				} 
				else 
				{
					if (buttonStates[9] != 0) 
					{
						buttonStates[9] = 0;
					}
				}
				
				if ((data[9] & 32) == 32) 
				{
					if (buttonStates[14] != 1)
					{
						buttonStates[14] = 1;
					}
				} 
				else 
				{
					if (buttonStates[14] != 0) 
					{
						buttonStates[14] = 0;
					}
				}

				if ((data[9] & 64) == 64) 
				{
					if (buttonStates[15] != 1)
					{
						buttonStates[15] = 1;
					}
				} 
				else 
				{
					if (buttonStates[15] != 0) 
					{
						buttonStates[15] = 0;
					}
				}

				// Hat values 1 to 8 step clockwise from up, and each diagonal ORs two direction
				// bits: value 2 is up-right, hatchange 1|8 = 9, with x 1 and y -1. Values 0 and 9
				// to 15 mean centered.
				int HATSWITCH = data[10] & 0xf;

				switch (HATSWITCH) {
				case 1:
					hatchange = 1;
					analogValues[6] = 0;
					analogValues[7] = -1;
					break;
				case 2:
					hatchange = 9;
					analogValues[6] = 1;
					analogValues[7] = -1;
					break;
				case 3:
					hatchange = 8;
					analogValues[6] = 1;
					analogValues[7] = 0;
					break;
				case 4:
					hatchange = 10;
					analogValues[6] = 1;
					analogValues[7] = 1;
					break;
				case 5:
					hatchange = 2;
					analogValues[6] = 0;
					analogValues[7] = 1;
					break;
				case 6:
					hatchange = 6;
					analogValues[6] = -1;
					analogValues[7] = 1;
					break;
				case 7:
					hatchange = 4;
					analogValues[6] = -1;
					analogValues[7] = 0;
					break;
				case 8:
					hatchange = 5;
					analogValues[6] = -1;
					analogValues[7] = -1;
					break;
				default:
					hatchange = 0;
					analogValues[6] = 0;
					analogValues[7] = 0;
					break;
				}

				// Splits hatchange back into buttons 10 (up), 11 (down), 12 (left) and 13 (right),
				// so a diagonal presses two of them.
				if ((hatchange & 1) == 1) {
					if (buttonStates[10] != 1) {
						buttonStates[10] = 1;
					}
				} else {
					if (buttonStates[10] != 0) {
						buttonStates[10] = 0;
					}
				}
				if ((hatchange & 2) == 2) {
					if (buttonStates[11] != 1) {
						buttonStates[11] = 1;
					}
				} else {
					if (buttonStates[11] != 0) {
						buttonStates[11] = 0;
					}
				}
				if ((hatchange & 4) == 4) {
					if (buttonStates[12] != 1) {
						buttonStates[12] = 1;
					}
				} else {
					if (buttonStates[12] != 0) {
						buttonStates[12] = 0;
					}
				}
				if ((hatchange & 8) == 8) {
					if (buttonStates[13] != 1) {
						buttonStates[13] = 1;
					}
				} else {
					if (buttonStates[13] != 0) {
						buttonStates[13] = 0;
					}
				}
			}
			break;	
		default:
			break;
		}
	}
	private void readLoop()
	{
		GamesirBTConnector.setConnected(true);
		
		startDriver();
		
		// Only the first READ_DATA_LENGTH bytes of the 128-byte buffer are ever filled, and data
		// holds at most that many converted values.
		byte[] buffer = new byte[128];
		int[] data = new int[32];
		int read = -1;
		int failureCount = 0;
		
		// Captured before the loop so the failure path can still pass the stream's hash as the
		// device key after reads start failing.
		int index = inputStream.hashCode();
		
		while (isRunning && driverRunning) 
		{	
			try 
			{
				read = inputStream.read(buffer, 0, READ_DATA_LENGTH);
				// A short read leaves entries past read holding the previous report's values. A
				// read of -1 copies nothing, so parseReport then sees the old report again.
				for (int i = 0; i < read; i++)
				{
					data[i] = buffer[i];
					if (data[i] < 0) 
					{
						// Java bytes are signed, so -1 becomes 255 and -60 becomes 196.
						data[i] = 0x100 + data[i];
					}
				}
				parseReport(data);
				
				for (int i = 0; i < buttonStates.length; i++)
				{
					dataBuilder.append(buttonStates[i]);
					dataBuilder.append(",");
				}
				for (int i = 0; i < analogValues.length; i++)
				{
					dataBuilder.append(analogValues[i]);
					dataBuilder.append(",");
				}
				
				lastData = dataBuilder.toString();
				dataBuilder.delete(0, dataBuilder.length());

				// KEY_INDEX carries the stream's hash code, the same value saved in index;
				// KEY_CODE and KEY_3D carry the two state arrays.
				keyIntent.putExtra("KEY_INDEX", inputStream.hashCode());
				keyIntent.putExtra("KEY_CODE", buttonStates);
				keyIntent.putExtra("KEY_3D", analogValues);
				context.sendBroadcast(keyIntent);
				
				
			} catch (Exception error) 
			{
				// A successful read never resets failureCount, so the eleventh exception over the
				// loop's life stops it, not the eleventh in a row.
				failureCount++;
				if (failureCount > 10) 
				{
					// Clearing isRunning ends the loop at its next check; driverRunning is left
					// set.
					isRunning = false;
					Intent intent = new Intent();
					intent.setAction("ACTION_SPP_DISCONNECTED");
					intent.setPackage(context.getPackageName());
					intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
					context.sendBroadcast(intent);
					BluetoothInstance.getInstance().removeDeviceFromConnectedDevice(device.getAddress(), index);
					
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Maps raw 0..255 around centre 128 onto -1..1. Raw 0 gives -1, and 255 gives 0.992, which
	 * snaps to 1. Raw 130 gives 0.0156, inside the ±0.02 dead zone, so it becomes 0; 131 gives
	 * 0.0234 and is kept.
	 */
	private float normalizeAxis(int value)
	{
		float normalized = (value - 128f) / 128f;
		if (normalized < -0.98)
			normalized = -1;
		if (normalized > 0.98)
			normalized = 1;

		if ((normalized > -0.02) && (normalized < 0.02))
		{
			normalized = 0;
		}
		return normalized;
	}
	

}
