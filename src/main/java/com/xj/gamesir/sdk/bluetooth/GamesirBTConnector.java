/*
 * Opens a Bluetooth RFCOMM link to one found device on an AsyncTask background thread, then hands
 * the socket's input stream to a GamesirDataParser running on its own thread. doInBackground calls
 * connect. connect tries a service-record socket for the given UUID, falls back to a reflective
 * channel-1 socket, and on failure recurses until the retry limit, then asks BluetoothInstance to
 * rediscover. A successful connect and closeConnectionWithHost each broadcast an intent restricted
 * to the app's own package and update BluetoothInstance's connected-device record. The static
 * connected flag is shared by every connector; the parser's read loop sets it true and close sets
 * it false.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.ParcelUuid;

import com.xj.gamesir.sdk.FoundDevice;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class GamesirBTConnector extends AsyncTask<Void, Void, Void> 
{
	private final BluetoothDevice device;
	private UUID						uuid;	
	/**
	 * Each connector holds its own socket; closeConnectionWithHost closes this connector's one.
	 */
	private BluetoothSocket socket = null;
	 /**
	  * Looked up once when the class loads; each is null when the platform lacks it, and the
	  * create methods below then throw NoSuchMethodException instead of invoking.
	  */
	 private static final Method insecureRfcommSocketMethod = findMethod(BluetoothDevice.class, "createInsecureRfcommSocket", new Class<?>[] { int.class });
	 private static final Method rfcommSocketMethod = findMethod(BluetoothDevice.class, "createRfcommSocket", new Class<?>[] { int.class });
	 private static final Constructor<?> socketConstructor = findConstructor(BluetoothSocket.class, new Class<?>[] { int.class, int.class, boolean.class, boolean.class, BluetoothDevice.class, int.class, ParcelUuid.class });
	public OutputStream outputStream;
	private Context context;
	private FoundDevice foundDevice;
	
	/**
	 * Static, so one value covers all connectors; GamesirDataParser.readLoop sets it true,
	 * closeConnectionWithHost sets it false, and connect only reads it to decide whether to force
	 * discovery.
	 */
	private static boolean       		connected              = false;
	
	public final static int        HIDP_CONTROL_CHANNEL         = 0x11;
	public final static int        HIDP_INTERRUPT_CHANNEL       = 0x13;
	
	
	GamesirDataParser dataParser;
	
	static final int MAX_RETRY_COUNT = 6; // 连接失败时，重试的次数
	int retryCount = 0; // 连接重试到第几次了
	
	private boolean attemptsTerminated = false;

	/**
	 * UUID.fromString throws IllegalArgumentException if uuid is not in standard UUID string form,
	 * and foundDevice.getDevice() must return a BluetoothDevice or the cast fails.
	 */
	public GamesirBTConnector(FoundDevice foundDevice, String uuid, Context context)
	{
		this.foundDevice = foundDevice;
		
		this.device = (BluetoothDevice) foundDevice.getDevice();
		this.uuid = UUID.fromString(uuid);
		this.context = context;
	}

	public void stopRetryConnect()
	{
		// Setting the count past MAX_RETRY_COUNT only matters if connect reads it next; a
		// successful connect resets it to 0.
		retryCount = MAX_RETRY_COUNT + 1;
	}
	
	private void stopParserDriver() 
	{
		if (dataParser != null) 
		{
			dataParser.stopDriver();
		}
	}

	private void startParserDriver() 
	{
		if (dataParser != null) 
		{
			dataParser.startDriver();
		}
	}
	
	public void terminateConnectionAttempts()
	{
		attemptsTerminated = true;
	}

	/**
	 * Returns null rather than throwing when the public method is missing, so loading this class
	 * never fails on a platform without it.
	 */
	private static Method findMethod(Class<?> cls, String name, Class<?>[] parameterTypes)
	{
		try
		{
			return cls.getMethod(name, parameterTypes);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Looks up a declared, possibly non-public constructor and makes it accessible; any failure,
	 * including a refused setAccessible, yields null.
	 */
	private static Constructor<?> findConstructor(Class<?> cls, Class<?>[] parameterTypes)
	{
		try
		{
			Constructor<?> constructor = cls.getDeclaredConstructor(parameterTypes);
			if (!constructor.isAccessible())
			{
				constructor.setAccessible(true);
			}
			return constructor;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static boolean isConnected() 
	{
		return connected;
	}

	public static void setConnected(Boolean connected) 
	{
		GamesirBTConnector.connected = connected;
	}

	public BluetoothSocket createInsecureRfcommSocket(int port) throws Exception
	{
		if (insecureRfcommSocketMethod == null)
		{
			throw new NoSuchMethodException("createInsecureRfcommSocket");
		}

		try
		{
			return (BluetoothSocket) insecureRfcommSocketMethod.invoke(device, port);
		}
		catch (InvocationTargetException e)
		{
			// Unwraps the reflective wrapper so callers catch the underlying exception; a cause
			// that is an Error stays wrapped in InvocationTargetException.
			if (e.getCause() instanceof Exception)
			{
				throw (Exception) e.getCause();
			}
			else
			{
				throw e;
			}
		}
	}

	private BluetoothSocket createRfcommSocket(int port) 
			throws Exception
	{
		if (rfcommSocketMethod == null)
		{
			throw new NoSuchMethodException("createRfcommSocket");
		}

		try
		{
			return (BluetoothSocket) rfcommSocketMethod.invoke(device, port);
		}
		catch (InvocationTargetException e)
		{
			if (e.getCause() instanceof Exception)
			{
				throw (Exception) e.getCause();
			}
			else
			{
				throw e;
			}
		}
	}
	
	private BluetoothSocket createSecureSocketViaConstructor(int port) throws Exception
	{
		if (socketConstructor == null)
		{
			throw new NoSuchMethodException("new BluetoothSocket");
		}

		try
		{
			// Differs from createInsecureSocketViaConstructor only in the two boolean arguments,
			// true here and false there.
			return (BluetoothSocket) socketConstructor.newInstance(BluetoothSocket.TYPE_L2CAP, -1, true, true, device,
					port, null);
		}
		catch (InvocationTargetException e)
		{
			if (e.getCause() instanceof Exception)
			{
				throw (Exception) e.getCause();
			}
			else
			{
				throw e;
			}
		}
	}

	private BluetoothSocket createInsecureSocketViaConstructor(int port) throws Exception
	{
		if (socketConstructor == null)
		{
			throw new NoSuchMethodException("new BluetoothSocket");
		}

		try
		{
			return (BluetoothSocket) socketConstructor.newInstance(BluetoothSocket.TYPE_L2CAP, -1, false, false, device,
					port, null);
		}
		catch (InvocationTargetException e)
		{
			if (e.getCause() instanceof Exception)
			{
				throw (Exception) e.getCause();
			}
			else
			{
				throw e;
			}
		}
	}
	
	
	private void connect() 
	{
		try 
		{
			// The first attempt uses the UUID given to the constructor; if that connect throws,
			// channel 1 is tried through the reflective createRfcommSocket.
			socket = device.createRfcommSocketToServiceRecord(uuid);
			try 
			{
				socket.connect();
			}
			catch(Exception e)
			{
				// The fallback replaces the socket; if it also fails, the outer catch
				// counts the attempt.
				socket = createRfcommSocket(1);
				socket.connect();
			}
			
		
			// Only the first connector to succeed becomes BluetoothInstance's found device; later
			// ones leave it unchanged.
			if(BluetoothInstance.getInstance().getFoundDevice() == null)
			{
				BluetoothInstance.getInstance().setFoundDevice(foundDevice);
			}
			
			try 
			{
				// The parser thread starts reading at once, and its readLoop is what sets the
				// shared connected flag to true.
				dataParser = new GamesirDataParser((BluetoothDevice)foundDevice.getDevice(), socket.getInputStream(), context);
				Thread parserThread = new Thread(dataParser);
				parserThread.start();
				
				LogUtil.d(GamesirUtil.LOGTAG, "GamesirBTConnector SEND BroadcastReceiver ACTION_SPP_CONNECTED" );
				
				Intent intent = new Intent();
				intent.setAction("ACTION_SPP_CONNECTED");
				intent.setPackage(context.getPackageName());
				intent.putExtra(BluetoothDevice.EXTRA_DEVICE, (BluetoothDevice)foundDevice.getDevice());
				context.sendBroadcast(intent);
				
				BluetoothInstance.getInstance().putDeviceToConnectedDevice(((BluetoothDevice)foundDevice.getDevice()).getAddress());
				
			} 
			catch (Exception error) 
			{
			}
			
			// The inner catch swallows failures in starting the parser or broadcasting, so an open
			// socket still counts as success and resets the retry count.
			retryCount = 0;
		
		} 
		catch (Exception error) 
		{
			error.printStackTrace();
			/*重连若干次*/
			retryCount++;
			// Example: every attempt fails. retryCount rises from 1 to 6 with a recursive call
			// each time, and the seventh failure makes it 7 > 6. So connect runs seven times in
			// all before discovery is forced (only if no connector is connected) and the count
			// returns to 0.
			if(retryCount > MAX_RETRY_COUNT)
			{
				if(!connected)
				{
					BluetoothInstance.getInstance().forceDiscovery();
				}
				retryCount = 0;
			}
			else
			{
				LogUtil.e(GamesirUtil.LOGTAG, "retry --> " + retryCount + "  connect error  \t" +  error.toString());
				// Retries recurse on the same background thread with no delay between attempts.
				connect();
			}
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) 
	{
		// A termination request made before execution skips the whole attempt; one made during
		// connect has no effect.
		if (attemptsTerminated)
			return null;
		
		connect();
		
		return null;
	}
	@SuppressWarnings("deprecation")
	public void closeConnectionWithHost() 
	{
		// Stopping the parser only clears its run flag; its loop notices after its current read
		// returns or throws.
		stopParserDriver();

		// hash stays 0 if there is no socket or getInputStream throws; it is the key passed to
		// removeDeviceFromConnectedDevice in the finally block.
		int hash = 0;
		try {
			if (socket != null)
			{
				hash = socket.getInputStream().hashCode();
			}
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		try 
		{
			if (socket != null)
			{
				socket.close();
				// connected is cleared only when close succeeds.
				setConnected(false);
				
			}
		} catch (IOException error) 
		{
			LogUtil.e(GamesirUtil.LOGTAG, "closeConnectionWithHost " + error.toString());
		}
		finally
		{
			// The finally block broadcasts the disconnect and updates BluetoothInstance even when
			// there was no socket or close threw.
			LogUtil.e(GamesirUtil.LOGTAG, "GamesirBTConnector SEND BroadcastReceiver ACTION_SPP_DISCONNECTED" );
			
			Intent intent = new Intent();
			intent.setAction("ACTION_SPP_DISCONNECTED");
			intent.setPackage(context.getPackageName());
			intent.putExtra(BluetoothDevice.EXTRA_DEVICE, (BluetoothDevice)foundDevice.getDevice());
			context.sendBroadcast(intent);
			
			BluetoothInstance.getInstance().removeDeviceFromConnectedDevice(((BluetoothDevice)foundDevice.getDevice()).getAddress(), hash);
		}
	}
	
	/**
	 * Spins without sleeping until another thread sets this connector's socket.
	 */
	private BluetoothSocket waitForSocket() 
	{
		while (true) 
		{
			BluetoothSocket localSocket = socket;
			if (localSocket != null)
				return localSocket;
		}
	}
}
