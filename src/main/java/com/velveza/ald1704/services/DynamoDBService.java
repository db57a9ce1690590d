/*
 * Runs a bound Android service that saves, loads, scans and deletes records of four mapped item
 * classes in DynamoDB. It reports each outcome to one registered Messenger. The public request
 * methods pack their arguments into a Bundle and post a message to mHandler, whose looper runs on
 * a dedicated HandlerThread, so every mapper call runs off the caller's thread in the order
 * requests arrive. onCreate starts that thread and queues the init message, so mDynamoDBMapper is
 * built before any request a client posts later. Each worker method checks connectivity, calls the
 * mapper, and answers through setCallback with the table type in what and a result code in arg1.
 */
package com.velveza.ald1704.services;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.NetworkOnMainThreadException;
import android.os.RemoteException;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMappingException;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedList;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.quatetia.Logg;
import com.galdeno.Customization;
import com.galdeno.Headset;
import com.galdeno.Person;
import com.galdeno.SelfTesting;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DynamoDBService extends Service {
	/**
	 * Default endpoint given to the client in _initDynamoDB when no system property overrides it.
	 */
	private static final String ENDPOINT_DYNAMODB = "http://203.0.113.10:8000";

	/**
	 * Internal message codes; they pass only between the public request methods and mHandler and
	 * never reach the callback receiver.
	 */
	private static final int INTERNAL_MSG_TYPE_INIT = 0;
	private static final int INTERNAL_MSG_TYPE_SAVE = 1;
	private static final int INTERNAL_MSG_TYPE_LOAD = 2;
	private static final int INTERNAL_MSG_TYPE_DELETE = 3;
	private static final int INTERNAL_MSG_TYPE_SCAN = 4;

    /**
     * Table type codes; every callback carries one as Message.what, and callers pass one as arg1
     * for scan and load requests.
     */
    public final static int DYNAMODB_TABLE_TYPE_USERTABLE = 0;
    public final static int DYNAMODB_TABLE_TYPE_HEADSET = 1;
    public final static int DYNAMODB_TABLE_TYPE_SELFTESTING = 2;
    public final static int DYNAMODB_TABLE_TYPE_CUSTOMIZATION = 3;

	/**
	 * Result codes travel in arg1 of callbacks; each operation has its own range (0–2 save, 16–18
	 * load and scan, 32–34 delete) so one receiver can tell them apart.
	 */
	public final static int DYNAMODB_PUSH_RESULT_OK = 0;
	public final static int DYNAMODB_PUSH_RESULT_INTERNET_ERROR = 1;
	public final static int DYNAMODB_PUSH_RESULT_OTHER = 2;

	public final static int DYNAMODB_LOAD_RESULT_OK = 16;
	public final static int DYNAMODB_LOAD_RESULT_INTERNET_ERROR = 17;
	public final static int DYNAMODB_LOAD_RESULT_OTHER = 18;

	public final static int DYNAMODB_DEL_RESULT_OK = 32;
	public final static int DYNAMODB_DEL_RESULT_INTERNET_ERROR = 33;
	public final static int DYNAMODB_DEL_RESULT_OTHER = 34;

	/**
	 * Sent first in a scan, with the hit count in arg2, followed by one DYNAMODB_LOAD_RESULT_OK
	 * message per item.
	 */
	public final static int DYNAMODB_SCAN_RESULT = 48;

	private final static String TAG = "DynamoDBService";
	/**
	 * Intent actions that onBind compares to decide which binder a client gets;
	 * DYNAMODB_SERVICE_TYPE_DATA is also the Bundle key under which setCallback stores the result
	 * object.
	 */
	public final static String DYNAMODB_SERVICE_TYPE_MANAGE = "ManageService";
	public final static String DYNAMODB_SERVICE_TYPE_DATA = "DataTransferService";


	//Define Service binding.
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Last connectivity result recorded by _checkInternetConnect.
	 */
	private boolean isInternetWorkable;
	/**
	 * Single receiver of all results; set by registerCallback, and while it is null setCallback
	 * drops every result without sending it.
	 */
	private Messenger mCallbackMessenger;
	private HandlerThread mHandlerThread;
	/**
	 * Bound to mHandlerThread's looper, so every request it handles runs serially on that one
	 * thread.
	 */
	private Handler mHandler;
	private DynamoDBMapper mDynamoDBMapper;
	/**
	 * Binder returned for the DYNAMODB_SERVICE_TYPE_DATA action; messages sent to it land in
	 * DataTransferHandler.
	 */
	private final Messenger mDataTransferHandle = new Messenger(new DataTransferHandler());

	public class LocalBinder extends Binder {
		public DynamoDBService getService() {
			return DynamoDBService.this;
		}
	}

	/**
	 * Receives messages sent through mDataTransferHandle and only logs their what code in hex.
	 */
	private class DataTransferHandler extends Handler{
		@Override
		public void handleMessage(Message msg){
            Logg.d2(TAG, "###DynamoDB handler###: 0x"
                    + Integer.toHexString(msg.what));

		}
	}

	@Override
	public void onCreate(){
		super.onCreate();

        Logg.d1(TAG, "onCreate..............");
		mHandlerThread = new HandlerThread(TAG);
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper()){
			@Override
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				// Holds the request arguments; INIT is sent as an empty message, and its case does
				// not read the Bundle.
				Bundle b = msg.getData();
                Logg.d2(TAG, "@@@@DynamoDB internal handler@@@: 0x"
						+ Integer.toHexString(msg.what));

				switch(msg.what){
				case INTERNAL_MSG_TYPE_INIT:
					_initDynamoDB();
					break;
				case INTERNAL_MSG_TYPE_SAVE:
					// The object's class, not a message argument, decides which table
					// _saveDynamoDB writes to.
					_saveDynamoDB(b.getSerializable("DATA"));
					break;
				case INTERNAL_MSG_TYPE_SCAN:
					String hash_key = b.getString("hash");
					// arg1 carries the table type chosen by the caller, and the hash string
					// becomes the Email filter value.
					_scanDynamoDB(msg.arg1, hash_key);
					break;
				case INTERNAL_MSG_TYPE_LOAD:
                    String hash = b.getString("hash");
                    String range;
					// getInt returns 0xff when the "range" key is absent or holds a String, which
					// is how a request from the String overload of loadDataFromDynamoDB is told
					// apart from one sent by the int overload.
					int range_tmp = b.getInt("range", 0xff);

                    if(range_tmp == 0xff){
					    range = b.getString("range");
                        _loadDynamoDB(msg.arg1, hash, range);
                    }
					else{
                        // Example: loadDataFromDynamoDB(DYNAMODB_TABLE_TYPE_HEADSET, email, 3)
                        // stores int 3, getInt yields 3, and this int overload of _loadDynamoDB
                        // runs.
                        _loadDynamoDB(msg.arg1, hash, range_tmp);
					}
					break;
				case INTERNAL_MSG_TYPE_DELETE:
					_deleteDynamoDB(b.getSerializable("DATA"));
					break;
				default:
					break;
				}
			} 
		};

		// DynamoDB is accessed on the handler thread; network access on the
		// main thread throws NetworkOnMainThreadException.
		if(mDynamoDBMapper == null){
			// Records connectivity at startup; init is queued whether or not the network is up.
			_checkInternetConnect();
			// Handled on the worker thread ahead of any request a client posts later, so the
			// mapper exists when those requests run.
			mHandler.sendEmptyMessage(INTERNAL_MSG_TYPE_INIT);
		}
	}

	@Override
	public boolean onUnbind(Intent intent){ 
		Logg.d1(TAG, "onUnbind..............");
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent){
		super.onRebind(intent);
		Logg.d1(TAG, "onRebind..............");
	}

	@Override
	public void onDestroy(){ 
		super.onDestroy(); 
		Logg.d1(TAG, "onDestroy..............");
		// Requests already sent still run before the thread ends.
		mHandlerThread.quitSafely();
	}

	@Override
	public IBinder onBind(Intent intent){
		Logg.d1(TAG, "onBind..............: " + intent.getAction());
		// Only an exact match on DYNAMODB_SERVICE_TYPE_DATA gives the Messenger binder; any other
		// action gets the LocalBinder for direct method calls.
		if(intent.getAction().compareTo(DYNAMODB_SERVICE_TYPE_DATA) == 0){
			return mDataTransferHandle.getBinder();
		}
		else{
			return mBinder;
		}
	}

	/**
	 * Sends a callback whose payload is two ints in arg1 and arg2; only the scan path calls it, to
	 * report the hit count.
	 */
	private void setCallback(int type, int message, int message_too){
		try{
			if(mCallbackMessenger != null){
				Message msg = new Message();
				msg.what = type;
				msg.arg1 = message;
				msg.arg2 = message_too;
				// A dead receiver surfaces as RemoteException, which is printed and dropped so the
				// worker thread carries on.
				mCallbackMessenger.send(msg);
			}
		}
		catch(RemoteException e){
			e.printStackTrace();
		}
	}

	/**
	 * Sends a callback with a result object in the Bundle. That object is null on errors, the
	 * caller's item after a save or delete, the loaded item, or the boxed range key after an
	 * int-range miss.
	 */
	private void setCallback(int type, int message, Serializable data){
		try{
			if(mCallbackMessenger != null){
				Message msg = new Message();
				msg.what = type;
				msg.arg1 = message;
				Bundle b = new Bundle();
				b.putSerializable(DYNAMODB_SERVICE_TYPE_DATA, data);
				msg.setData(b);
				mCallbackMessenger.send(msg);
			}
		}
		catch(RemoteException e){
			e.printStackTrace();
		}
	}

	/**
	 * Asks ConnectivityManager for the active network and counts no network, or one that is not
	 * connected, as offline. Each worker calls this before touching the mapper, so an offline
	 * device gets an INTERNET_ERROR result with no network attempt.
	 */
	private boolean _checkInternetConnect(){
		boolean ret = true;
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if (ni == null || !ni.isConnected()) {
			ret = false;
            Logg.d1(TAG, "Internet does not workable!!!!");
		}
		else{
            Logg.d2(TAG, "Internet type = " + ni.getTypeName());
		}
		isInternetWorkable = ret;
		return ret;
	}

	private void _initDynamoDB(){
		// Builds the mapper that every later handler case uses; it runs once, from the message
		// queued in onCreate.
		BasicAWSCredentials credential = new BasicAWSCredentials("YOUR_ACCESS_KEY_ID", "YOUR_SECRET_KEY");
		AmazonDynamoDBClient dynamoDBClient = new AmazonDynamoDBClient(credential);
		// A run on this machine points it elsewhere with the system property "dynamodb.endpoint".
		dynamoDBClient.setEndpoint(System.getProperty("dynamodb.endpoint", ENDPOINT_DYNAMODB));
		mDynamoDBMapper = DynamoDBMapper.builder().dynamoDBClient(dynamoDBClient).build();
        Logg.d2(TAG, "Init endpoint: " + dynamoDBClient.getEndpoint()
				+ "; region: " + dynamoDBClient.getRegions()
				+ "; accesskey: " + credential.getAWSAccessKeyId());
	}

	/**
	 * Picks the table type from the object's class, saves the object, and reports the outcome with
	 * a PUSH result code. An object of any other class, or null, returns with no callback at all,
	 * so a waiting caller never hears back.
	 */
	private void _saveDynamoDB(Serializable table){
        int table_type = -1;
        Object object = table;

        if(object instanceof Person) {
            Person item = (Person) object;
            table_type = DYNAMODB_TABLE_TYPE_USERTABLE;
            Logg.d1(TAG, "Save UserTable" + "\nemail: "
                    + item.getEmail() + "; Id: "
                    + item.getId() + "; timeInterval: "
                    + item.getTimeInterval());

        }
        else if(object instanceof Headset) {
            Headset item = (Headset) object;
            table_type = DYNAMODB_TABLE_TYPE_HEADSET;
            Logg.d1(TAG, "Save Headset" + "\nemail: "
                    + item.getEmail() + "; timeInterval: "
                    + item.getTimeInterval());

        }
        else if(object instanceof Customization) {
            Customization item = (Customization) object;
            table_type = DYNAMODB_TABLE_TYPE_CUSTOMIZATION;
            Logg.d1(TAG, "Save Customiztion" + "\nemail: "
                    + item.getEmail() + "; timeInterval: "
                    + item.getTimeInterval());
        }
        else if(object instanceof SelfTesting) {
            SelfTesting item = (SelfTesting) object;
            table_type = DYNAMODB_TABLE_TYPE_SELFTESTING;
            Logg.d1(TAG, "Save SelfTesting" + "\nemail: "
                    + item.getEmail() + "; Test_date_l_start: "
                    + item.getTestDate_L_Start());

        }
        else{
            return;
        }

		// The offline check comes after the type is known, so the error callback can carry the
		// right table type.
		if(!_checkInternetConnect()){
			setCallback(table_type, DYNAMODB_PUSH_RESULT_INTERNET_ERROR, null);
			return;
		}

		try{
			mDynamoDBMapper.save(object);
		}
		catch(DynamoDBMappingException dynamoDBE){
            Logg.e1(TAG, "ERROR: " + dynamoDBE.getMessage());
			dynamoDBE.printStackTrace();
			setCallback(table_type, DYNAMODB_PUSH_RESULT_OTHER, null);
			return;
		}
		catch(AmazonClientException amazonClientE){
            Logg.e1(TAG, "ERROR: " + amazonClientE.getMessage());
			amazonClientE.printStackTrace();
			setCallback(table_type, DYNAMODB_PUSH_RESULT_INTERNET_ERROR, null);
			return;
		}
		catch(NetworkOnMainThreadException networkOnMainE){
            Logg.e1(TAG, "ERROR: " + networkOnMainE.getMessage());
			networkOnMainE.printStackTrace();
			setCallback(table_type, DYNAMODB_PUSH_RESULT_INTERNET_ERROR, null);
			return;
		}

		// On success the caller's own object comes back with PUSH_RESULT_OK.
		setCallback(table_type, DYNAMODB_PUSH_RESULT_OK, table);
	}

	/**
	 * Scans the table chosen by index for items whose Email attribute equals hash. The answer is
	 * one SCAN_RESULT message with the count in arg2, followed by one LOAD_RESULT_OK message per
	 * item in iteration order.
	 */
	private void _scanDynamoDB(int index, String hash){
        int table_type = index;

        Logg.d1(TAG, "Scan DynamoDB" + "\nType: "
                + table_type + "; HashKey: " + hash);

		if(!_checkInternetConnect()){
			setCallback(table_type, DYNAMODB_LOAD_RESULT_INTERNET_ERROR, null);
			return;
		}

		try{
			Map<String,AttributeValue> eav = new HashMap<String, AttributeValue>();
			// ":val1" is the placeholder the filter expression refers to, and hash is bound to it
			// as a string attribute value.
			eav.put(":val1", new AttributeValue().withS(hash));

			DynamoDBScanExpression scanExpression;
			scanExpression = new DynamoDBScanExpression()
			        .withFilterExpression("Email = :val1")
			        .withExpressionAttributeValues(eav);

			switch(table_type) {
			case DYNAMODB_TABLE_TYPE_USERTABLE:
				PaginatedList<Person> scanResult_person = 
							mDynamoDBMapper.scan(Person.class, scanExpression);
				// size() is an int, so the int overload of setCallback runs and puts the count in
				// arg2. The receiver then knows how many item messages will follow.
				setCallback(table_type, DYNAMODB_SCAN_RESULT, scanResult_person.size());
				Iterator<Person> iter = scanResult_person.iterator();
				while (iter.hasNext()) {
					Person item = iter.next();
					setCallback(table_type, DYNAMODB_LOAD_RESULT_OK, item);
				}
				break;
			case DYNAMODB_TABLE_TYPE_HEADSET:
				PaginatedList<Headset> scanResult_headset =
							mDynamoDBMapper.scan(Headset.class, scanExpression);
				setCallback(table_type, DYNAMODB_SCAN_RESULT, scanResult_headset.size());
				Iterator<Headset> iter_h;
				for(iter_h = scanResult_headset.iterator(); iter_h.hasNext(); ){
					Headset item = iter_h.next();
					setCallback(table_type, DYNAMODB_LOAD_RESULT_OK, item);
				}
				break;
			// An unknown table type lands here and sends nothing, not even a count.
			default:
				break;

			case DYNAMODB_TABLE_TYPE_SELFTESTING:
				PaginatedList<SelfTesting> scanResult_st = 
					mDynamoDBMapper.scan(SelfTesting.class, scanExpression);
				setCallback(table_type, DYNAMODB_SCAN_RESULT, scanResult_st.size());
				Iterator<SelfTesting> iter_st;
				for(iter_st = scanResult_st.iterator(); iter_st.hasNext(); ){
					SelfTesting item = iter_st.next();
					setCallback(table_type, DYNAMODB_LOAD_RESULT_OK, item);
				}
				break;

			case DYNAMODB_TABLE_TYPE_CUSTOMIZATION:
				PaginatedList<Customization> scanResult_customiztion =
							mDynamoDBMapper.scan(Customization.class, scanExpression);
				setCallback(table_type, DYNAMODB_SCAN_RESULT, scanResult_customiztion.size());
				Iterator<Customization> iter_c;
				for(iter_c = scanResult_customiztion.iterator(); iter_c.hasNext(); ){
					Customization item = iter_c.next();
					setCallback(table_type, DYNAMODB_LOAD_RESULT_OK, item);
				}
				break;
			}
		}
		catch(DynamoDBMappingException dynamoDBE){
            Logg.e1(TAG, "ERROR: " + dynamoDBE.getMessage());
			dynamoDBE.getStackTrace();
			setCallback(table_type, DYNAMODB_LOAD_RESULT_OTHER, null);
			return;
		}
		catch(AmazonClientException amazonClientE){
            Logg.e1(TAG, "ERROR: " + amazonClientE.getMessage());
			amazonClientE.getStackTrace();
			setCallback(table_type, DYNAMODB_LOAD_RESULT_INTERNET_ERROR, null);
			return;
		}
		catch(NetworkOnMainThreadException networkOnMainE){
            Logg.e1(TAG, "ERROR: " + networkOnMainE.getMessage());
			networkOnMainE.getStackTrace();
			setCallback(table_type, DYNAMODB_LOAD_RESULT_INTERNET_ERROR, null);
			return;
		}
	}

	/**
	 * Loads one item by hash key and String range key from the table chosen by type. A found item
	 * comes back with LOAD_RESULT_OK. A miss sends LOAD_RESULT_OTHER with a null payload, the same
	 * code and payload a mapping error produces.
	 */
	private void _loadDynamoDB(int type, String hash, String range){
        int table_type = type;
        Serializable item = null;
        String range_t = range;

        // range_t is used only in the log line; the mapper still receives the original range.
        if(range == null){
            range_t = new String("null");
        }

        Logg.d1(TAG, "Load DynamoDB" + "\nType: "
                + table_type + "; HashKey: " + hash + "; RangeKey: " + range_t);

		if(!_checkInternetConnect()){
			setCallback(table_type, DYNAMODB_LOAD_RESULT_INTERNET_ERROR, null);
			return;
		}

		try{
            switch(table_type){
			case DYNAMODB_TABLE_TYPE_USERTABLE:
				item = mDynamoDBMapper.load(Person.class, hash, range);
				break;
            case DYNAMODB_TABLE_TYPE_HEADSET:
                item = mDynamoDBMapper.load(Headset.class, hash, range);
                break;
            case DYNAMODB_TABLE_TYPE_CUSTOMIZATION:
				item = mDynamoDBMapper.load(Customization.class, hash, range);
                break;
            case DYNAMODB_TABLE_TYPE_SELFTESTING:
				item = mDynamoDBMapper.load(SelfTesting.class, hash, range);
                break;
            // An unknown table type returns with no callback.
            default:
                return;
			}

			// Only Person and Customization results get a detailed log line; the other types go
			// straight to the callback.
			if(item instanceof Person){
				Person item_t = (Person) item;
                Logg.d1(TAG, "Load Person" + "\nEmail: "
                        + item_t.getEmail() + "; birthday: "
                        + item_t.getBirthday());
			}
			else if(item instanceof Customization){
				Customization item_t = (Customization) item;
                Logg.e1(TAG, "Load Customiztion" + "\nEmail: "
                        + item_t.getEmail() + "; mode: "
						+ item_t.getMode_idx() + "; time: "
						+ item_t.getTimeInterval());
			}
			if(item == null){
				setCallback(table_type, DYNAMODB_LOAD_RESULT_OTHER, item);
			}
			else{
				setCallback(table_type, DYNAMODB_LOAD_RESULT_OK, item);
			}
		}
		catch(DynamoDBMappingException dynamoDBE){
            Logg.e1(TAG, "ERROR: " + dynamoDBE.getMessage());
			dynamoDBE.getStackTrace();
			setCallback(table_type, DYNAMODB_LOAD_RESULT_OTHER, null);
			return;
		}
		catch(AmazonClientException amazonClientE){
            Logg.e1(TAG, "ERROR: " + amazonClientE.getMessage());
			amazonClientE.getStackTrace();
			setCallback(table_type, DYNAMODB_LOAD_RESULT_INTERNET_ERROR, null);
			return;
		}
		catch(NetworkOnMainThreadException networkOnMainE){
            Logg.e1(TAG, "ERROR: " + networkOnMainE.getMessage());
			networkOnMainE.getStackTrace();
			setCallback(table_type, DYNAMODB_LOAD_RESULT_INTERNET_ERROR, null);
			return;
		}
	}

	/**
	 * Does the same as the String-range load above, except that a miss echoes the requested range
	 * back as an Integer payload, so the receiver can tell which key was absent.
	 */
	private void _loadDynamoDB(int type, String hash, int range){
        int table_type = type;
        Serializable item = null;

        Logg.d1(TAG, "Load DynamoDB" + "\nType: "
                + table_type + "; HashKey: " + hash + "; RangeKey: " + range);

		if(!_checkInternetConnect()){
			setCallback(table_type, DYNAMODB_LOAD_RESULT_INTERNET_ERROR, null);
			return;
		}

		try{
            switch(table_type){
			case DYNAMODB_TABLE_TYPE_USERTABLE:
				item = mDynamoDBMapper.load(Person.class, hash, range);
				break;
            case DYNAMODB_TABLE_TYPE_HEADSET:
                item = mDynamoDBMapper.load(Headset.class, hash, range);
                break;
            case DYNAMODB_TABLE_TYPE_CUSTOMIZATION:
				item = mDynamoDBMapper.load(Customization.class, hash, range);
                break;
            case DYNAMODB_TABLE_TYPE_SELFTESTING:
				item = mDynamoDBMapper.load(SelfTesting.class, hash, range);
                break;
            default:
                return;
			}

			if(item instanceof Person){
				Person item_t = (Person) item;
                Logg.d1(TAG, "Load Person" + "\nEmail: "
                        + item_t.getEmail() + "; birthday: "
                        + item_t.getBirthday());
			}
			else if(item instanceof Customization){
				Customization item_t = (Customization) item;
                Logg.d1(TAG, "Load Customiztion" + "\nEmail: "
                        + item_t.getEmail() + "; mode: "
						+ item_t.getMode_idx());
			}
			if(item == null){
				// Example: loading range 5 with no matching item sends LOAD_RESULT_OTHER with
				// Integer 5 as the payload.
				setCallback(table_type, DYNAMODB_LOAD_RESULT_OTHER,
							new Integer(range));
			}
			else{
				setCallback(table_type, DYNAMODB_LOAD_RESULT_OK, item);
			}
		}
		catch(DynamoDBMappingException dynamoDBE){
            Logg.e1(TAG, "ERROR: " + dynamoDBE.getMessage());
			dynamoDBE.getStackTrace();
			setCallback(table_type, DYNAMODB_LOAD_RESULT_OTHER, null);
			return;
		}
		catch(AmazonClientException amazonClientE){
            Logg.e1(TAG, "ERROR: " + amazonClientE.getMessage());
			amazonClientE.getStackTrace();
			setCallback(table_type, DYNAMODB_LOAD_RESULT_INTERNET_ERROR, null);
			return;
		}
		catch(NetworkOnMainThreadException networkOnMainE){
            Logg.e1(TAG, "ERROR: " + networkOnMainE.getMessage());
			networkOnMainE.getStackTrace();
			setCallback(table_type, DYNAMODB_LOAD_RESULT_INTERNET_ERROR, null);
			return;
		}
	}

	/**
	 * Mirrors _saveDynamoDB with the DEL result codes: it picks the table type by class, deletes
	 * the item through the mapper, and echoes the object back on success. Other classes, or null,
	 * return with no callback.
	 */
	private void _deleteDynamoDB(Serializable table){
        int table_type = -1;
        Object object = table;

        if(object instanceof Person) {
            Person item = (Person) object;
            table_type = DYNAMODB_TABLE_TYPE_USERTABLE;
            Logg.d1(TAG, "Delete UserTable" + "\nemail: "
                    + item.getEmail() + "; Id: "
                    + item.getId() + "; timeInterval: "
                    + item.getTimeInterval());

        }
        else if(object instanceof Headset) {
            Headset item = (Headset) object;
            table_type = DYNAMODB_TABLE_TYPE_HEADSET;
            Logg.d1(TAG, "Delete Headset" + "\nemail: "
                    + item.getEmail() + "; timeInterval: "
                    + item.getTimeInterval());

        }
        else if(object instanceof Customization) {
            Customization item = (Customization) object;
            table_type = DYNAMODB_TABLE_TYPE_CUSTOMIZATION;
            Logg.d1(TAG, "Delete Customiztion" + "\nemail: "
                    + item.getEmail() + "; timeInterval: "
                    + item.getTimeInterval());
        }
        else if(object instanceof SelfTesting) {
            SelfTesting item = (SelfTesting) object;
            table_type = DYNAMODB_TABLE_TYPE_SELFTESTING;
            Logg.d1(TAG, "Delete SelfTesting" + "\nemail: "
                    + item.getEmail() + "; Test_date_l_start: "
                    + item.getTestDate_L_Start());

        }
        else{
            return;
        }

		if(!_checkInternetConnect()){
			setCallback(table_type, DYNAMODB_DEL_RESULT_INTERNET_ERROR, null);
			return;
		}

		try{
			mDynamoDBMapper.delete(object);
		}
		catch(DynamoDBMappingException dynamoDBE){
            Logg.e1(TAG, "ERROR: " + dynamoDBE.getMessage());
			dynamoDBE.printStackTrace();
			setCallback(table_type, DYNAMODB_DEL_RESULT_OTHER, null);
			return;
		}
		catch(AmazonClientException amazonClientE){
            Logg.e1(TAG, "ERROR: " + amazonClientE.getMessage());
			amazonClientE.printStackTrace();
			setCallback(table_type, DYNAMODB_DEL_RESULT_INTERNET_ERROR, null);
			return;
		}
		catch(NetworkOnMainThreadException networkOnMainE){
            Logg.e1(TAG, "ERROR: " + networkOnMainE.getMessage());
			networkOnMainE.printStackTrace();
			setCallback(table_type, DYNAMODB_DEL_RESULT_INTERNET_ERROR, null);
			return;
		}

		setCallback(table_type, DYNAMODB_DEL_RESULT_OK, table);
	}

	/**
	 * Replaces any earlier receiver; setCallback reads this field at send time, so results of
	 * requests already queued also go to m.
	 */
	public void registerCallback(Messenger m){
		mCallbackMessenger = m;
	}

	/**
	 * Only posts the object to the worker thread and returns at once; the outcome arrives later
	 * through the registered callback.
	 */
	public void saveDataToDynamoDB(Serializable table){
		Message msg = new Message();
		Bundle b = new Bundle();
		
		b.putSerializable("DATA", table);
		msg.what = INTERNAL_MSG_TYPE_SAVE;
		msg.setData(b);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * index is a DYNAMODB_TABLE_TYPE_ value, and hash is the email the scan filter matches.
	 */
	public void scanDataFromDynamoDB(int index, String hash){
		Message msg = new Message();
		Bundle b = new Bundle();
		
		b.putString("hash", hash);
		msg.what = INTERNAL_MSG_TYPE_SCAN;
		msg.arg1 = index;
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	/**
	 * Storing the range as a String makes the handler's getInt fall back to 0xff and take the
	 * String path.
	 */
	public void loadDataFromDynamoDB(int type, String hash, String range){
		Message msg = new Message();
		Bundle b = new Bundle();
		
		b.putString("hash", hash);
        b.putString("range", range);
		msg.what = INTERNAL_MSG_TYPE_LOAD;
		msg.arg1 = type;
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	/**
	 * The int range goes under the same "range" key, and the handler's getInt reads it back as a
	 * number.
	 */
	public void loadDataFromDynamoDB(int type, String hash, int range){
		Message msg = new Message();
		Bundle b = new Bundle();
		
		b.putString("hash", hash);
		b.putInt("range", range);
		msg.what = INTERNAL_MSG_TYPE_LOAD;
		msg.arg1 = type;
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	/**
	 * Posts the object for _deleteDynamoDB, where its class chooses the table and the DEL result
	 * code family.
	 */
	public void deleteDataToDynamoDB(Serializable table){
		Message msg = new Message();
		Bundle b = new Bundle();
		
		b.putSerializable("DATA", table);
		msg.what = INTERNAL_MSG_TYPE_DELETE;
		msg.setData(b);
		mHandler.sendMessage(msg);
	}
}
