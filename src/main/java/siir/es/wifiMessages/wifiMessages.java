/*
 * Runs a small TCP server on the phone and keeps a history of the text it receives. startApp opens
 * the server socket, starts serverThread and loads the "events" table into the list. serverThread
 * accepts each connection and hands it to a worker thread along with mHandler; mHandler, running
 * on the UI thread, toggles the progress spinner and, for ID_DATA_RECEIVED_URL, classifies the
 * text, inserts a row, refreshes the list and raises a notification. Taps and menus read the
 * selected row back from mCursor and act on its text by type: open the browser, compose mail,
 * call, copy or send as SMS. onDestroy and exit close the database and the socket.
 */
package siir.es.wifiMessages;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class wifiMessages extends ListActivity {

	public static final String TAG = "wifiMessages";
	
	/**
	 * Every notification uses this single id, so a newer message replaces the previous one, and
	 * clearAllNotifications removes it by the same id.
	 */
	private static final int START_NOTIFICATION_ID = 1;
	
	// Mensajes entre los serverThread y esta actividad
	public static final int ID_DATA_START = 0x101;
	/**
	 * Values of Message.what that serverThread and its workers post to mHandler; with
	 * ID_DATA_RECEIVED_URL, msg.obj carries the received String.
	 */
	public static final int ID_DATA_END = 0x102;
	public static final int ID_DATA_RECEIVED_URL = 0x103;
	public static final int ID_DATA_RECEIVED_OTHER = 0x104;
	
	// Id de los menus "options" y "context" 
	private static final int MENU_DELETE_ALL = Menu.FIRST;
	/**
	 * Offsets from Menu.FIRST keep every id distinct, so options-menu and context-menu selections
	 * never collide in their switch statements.
	 */
	private static final int MENU_ABOUT = Menu.FIRST+1;
	private static final int MENU_EXIT = Menu.FIRST+2;
	private static final int MENU_PREFERENCES = Menu.FIRST+3;
	private static final int MENU_DELETE = Menu.FIRST+4;
	private static final int MENU_BROWSER = Menu.FIRST+5;
	private static final int MENU_COPY = Menu.FIRST+6;
	private static final int MENU_SMS = Menu.FIRST+7;
	private static final int MENU_RESTART = Menu.FIRST+8;
	
	// Constantes locales
	private static final int ACTIVITY_SETTINGS=2;
	
	// Variables globales
	public static Util util;
    /**
     * Static, so the asset is loaded only on the first onCreate in a process and reused by later
     * instances.
     */
    public static Typeface font = null; 
	/**
	 * Built in startApp together with mDB, mCursor and mNotificationManager; they stay null while
	 * the no-wifi dialog is still waiting for an answer.
	 */
	private EfficientAdapter mEA;
	/**
	 * Replaced on every successful startWebServer; closing it is how the accept loop in
	 * serverThread is ended.
	 */
	private ServerSocket mServerSocket; 
	private NotificationManager mNotificationManager;
	private Thread mServerThread;
	private serverThread mLaunchWebServer; 
	private WifiManager mWifiManager;
	private Cursor mCursor;
	
    // SQL
    SQLiteDatabase mDB;
  	EventDataSQLHelper mEventsData;
      
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the UI
	 * thread; this is why background threads post messages here instead of touching views.
	 */
	final Handler mHandler = new Handler() {
        
		public void handleMessage(Message msg) {
            
			switch(msg.what) {
            
				case ID_DATA_START:
					setProgressBarIndeterminateVisibility(true);   
					break;
				case ID_DATA_END:
					setProgressBarIndeterminateVisibility(false);
					break;
				case ID_DATA_RECEIVED_URL:
					
					// Defaults to the text icon with type 1; URL maps to type 0, EMAIL to 2 and
					// PHONE to 3, and that number is stored in the row's "type" column.
					String data = (String) msg.obj;
					int icon = R.drawable.icon_text;
					int type = 1;
							
					Util.ContentType ct = util.getType(data);
					if ( ct == Util.ContentType.URL ) {
						icon = R.drawable.icon_web;
						type = 0;
					}
					else if ( ct == Util.ContentType.EMAIL ) {
						icon = R.drawable.icon_mail;
						type = 2;
					}
					else if ( ct == Util.ContentType.PHONE ) {
						icon = R.drawable.icon_phone;
						type = 3;
					}
					
					// Insertar el registro
					ContentValues values = new ContentValues();
					// Milliseconds since the epoch, the key for the "time DESC" ordering, so the
					// newest message comes first in the list.
					values.put("time", System.currentTimeMillis());
					values.put("title", data);
					values.put("type", type);
					mDB.insert("events", null, values);
										
					// The list, the empty text and the notification are refreshed only when
					// updateCursor reports true; the row is inserted either way.
					if ( mEA.updateCursor() ) {						
						mEA.notifyDataSetChanged();
						hideEmptyText();
						showNotification(icon, data, getString(R.string.message_running), data);
					}
					break;				
			}
            super.handleMessage(msg);
        }
   };
                    
   @Override
   public void onCreate(Bundle savedInstanceState) {
    
	  super.onCreate(savedInstanceState);
	  setTitle("");
	  // Android requires window features to be requested before setContentView, and setFeatureInt
	  // to come after it, so these three calls must stay in this order.
	  requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
	  setContentView(R.layout.main);
	  getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);   
	  
	  if ( null == font ) 
	  	font = Typeface.createFromAsset(this.getAssets(),"coconout.ttf");

	  // Objetos vitales	  
	  util = new Util(this);
	  mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	  
	  // Without wifi, startApp waits for the dialog: "continue" runs it anyway, and the other
	  // button exits the process.
	  if ( !checkWifiState(this) ) {
			// Avisar.   	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage( getString(R.string.message_nowifi) )
		    	.setCancelable(false)
		    	.setPositiveButton(getString(R.string.button_continuar), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			dialog.cancel();
		    			startApp();
		    		}
		    	})
		    	.setNegativeButton(getString(R.string.button_salir), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						exit();
					}
				});
   
		     builder.setIcon(R.drawable.icon_16x16);
		     builder.create();	
		     builder.setTitle(R.string.app_title);
		    
		     builder.show();    	 
		}
	  else {
		  startApp();
	  }
    }
    
    private void startApp() {
			  
	  // Activar webserver y UI
	  if ( !startWebServer() )
		  Toast.makeText(this, R.string.message_restart_ko, Toast.LENGTH_LONG).show();
	  
	  // Abrir base de datos	  
	  mEventsData = new EventDataSQLHelper(this);
	  mDB = mEventsData.getReadableDatabase();
	  
	  // All columns come back ordered newest first; the row count decides whether the empty-list
	  // hint is shown.
	  mCursor = mDB.query("events", null, null, null, null, null, "time DESC");	  
	  if ( mCursor.getCount() > 0 ) {
		  hideEmptyText();
	  }
	  else {
		  showEmptyText();
	  }
	  // Ties the cursor's deactivate, requery and close to the activity lifecycle.
	  startManagingCursor(mCursor);
	  mEA = new EfficientAdapter(this, mCursor);
	  setListAdapter(mEA);
	  
	  // Context menus
	  registerForContextMenu(getListView());
	  
      mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
      
      
    }
    
    public void hideEmptyText() {
    	TextView emptyTextView = (TextView) findViewById(R.id.emptytext);
    	emptyTextView.setText("");
    	emptyTextView.setVisibility(View.GONE);
    }
    public void showEmptyText() {
    	TextView emptyTextView = (TextView) findViewById(R.id.emptytext);
    	String emptyString = getString(R.string.message_empty);
    	String ip = getWifiIp(mWifiManager);
    	// The string resource holds an {IP} placeholder that is replaced with the current wifi
    	// address, or with the no-IP message when wifi is down.
    	emptyString = emptyString.replace("{IP}", ip);
    	emptyTextView.setText(emptyString);
    	emptyTextView.setVisibility(View.VISIBLE);        	
    }

  @Override
  protected void onResume() {
  super.onResume();
     
	// La app esta en primer plano, limpiar notificaciones
	try {
		// The try absorbs the null-manager case: onResume runs right after onCreate even while the
		// no-wifi dialog has not yet let startApp create mNotificationManager.
		mNotificationManager.cancelAll();
	}
	catch(Exception e) {}  
  }
  
  @Override
  protected void onRestart() {
  super.onRestart();
      
	// La app se ha reiniciado, limpiar notificaciones 
	try {
		mNotificationManager.cancelAll();
	}
	catch(Exception e) {}
  }
  
   @Override
   public void onDestroy() {
	   super.onDestroy();	   
	   	       
       // Cerrar base de datos
	   try {
		   if ( null != mDB )
			   mDB.close();
	   }
	   catch(Exception e) {}
	   try {
		   if ( null != mEventsData )
			   mEventsData.close();
	   }
	   catch(Exception e) {}
	   try {
		   if ( null != mServerSocket ) {
			   mServerSocket.close();
		   }
	   }
	   catch(Exception e) {}
   }
  
   @Override  
   public boolean onCreateOptionsMenu(Menu menu) {  
	 super.onCreateOptionsMenu(menu);  
	   
	 menu.add(0, MENU_DELETE_ALL, 0, R.string.menu_delete_all).setIcon(android.R.drawable.ic_menu_delete);
	 menu.add(0, MENU_ABOUT, 0, R.string.menu_about).setIcon(android.R.drawable.ic_menu_help);
	 menu.add(0, MENU_PREFERENCES, 0, R.string.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
	 menu.add(0, MENU_RESTART, 0, R.string.menu_restart).setIcon(android.R.drawable.ic_menu_revert);
	 menu.add(0, MENU_EXIT, 0, R.string.menu_exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
	 
	 return true;  
  }  
 
   @Override  
   public boolean onMenuItemSelected(int featureId, MenuItem item) {  
	   
	   	switch (item.getItemId()) {
	   		case MENU_DELETE_ALL: 
	   			new AlertDialog.Builder(this)
            	.setIcon(R.drawable.icon_16x16)
            	.setTitle(R.string.app_title)
            	.setMessage(R.string.message_really_delete)
            	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                       
                    	// Deletes every row; the empty hint is shown only if updateCursor reports
                    	// the refresh.
                    	mDB.execSQL("DELETE FROM events");                    	
                    	if ( mEA.updateCursor() ) {
                    		mEA.notifyDataSetChanged();
                    		showEmptyText();
                    	}
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();

	   			return true;
	   			
	   		case MENU_ABOUT: 
	   			showHelpDialog();
	   			return true;   			
	   			
	   		case MENU_EXIT: 
	   			exit();
	   			return true;

	   		case MENU_PREFERENCES: 
	   			Intent i = new Intent(this, ManagePreferences.class);
	         	startActivityForResult(i, ACTIVITY_SETTINGS);
	   			// Uses break rather than return, so super.onMenuItemSelected also runs for this
	   			// item and for restart.
	   			break;
	   			
	   		case MENU_RESTART: 
	   			Toast.makeText(this, R.string.message_restart, Toast.LENGTH_SHORT).show();
	   			// Closes the socket and waits, then binds a fresh ServerSocket on the same port
	   			// from getPort.
	   			stopWebServer();
	   			if ( startWebServer() )
	   				Toast.makeText(this, R.string.message_restart_ok, Toast.LENGTH_LONG).show();
	   			else
	   				Toast.makeText(this, R.string.message_restart_ko, Toast.LENGTH_LONG).show();
	   			break;
	   			
	   	}  
	   	return super.onMenuItemSelected(featureId, item);  
   }  
   
   
   @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	
		super.onListItemClick(l, v, position, id);
	
		// La usuario ha cliqueado sobre la lista, limpiar todas las notificaciones
		mNotificationManager.cancelAll();
		
        // The list position is used as the row index of mCursor, whose order is newest first.
        mCursor.moveToPosition(position);
        // Column index 2 is read as the stored message text here and in the context menu.
        String text = mCursor.getString(2);
        
        // The same classification as at insert time picks the action; unknown types fall back to
        // copying to the clipboard.
        Util.ContentType ct = util.getType(text);
        if ( ct == Util.ContentType.URL) 
        	browseThis(text);
        else if ( ct == Util.ContentType.EMAIL ) 
        	mailThis(text);
        else if ( ct == Util.ContentType.PHONE ) {
        	callThis(text);
        }
        else
        	copyThis(text);       
	}
   
   private void copyThis(String text) {
	   
	    Toast.makeText(this, R.string.message_copy, Toast.LENGTH_LONG).show();
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.setText(text);
	}
	
	private void browseThis(String url) {
		
		Toast.makeText(this, R.string.message_browser, Toast.LENGTH_LONG).show();
		openWebBrowser(url);		
	}

	private void mailThis(String mail) {
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mail });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT , "");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");					        	
			        						
		// Wraps the send intent in a chooser, so the user picks the mail app every time.
		startActivity(Intent.createChooser(emailIntent, getString(R.string.message_sendmail)));
	}
	
	private void callThis(final String number) {
		
		// The preference defaults to false, so unless it is turned on the call starts without a
		// confirmation dialog.
		if ( prefsAvisoLlamar() ) {
    		new AlertDialog.Builder(this)
    		.setIcon(R.drawable.icon_16x16)
    		.setTitle(R.string.app_title)
    		.setMessage(R.string.message_call)
    		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				callPhone(number);
    			}
    		})
    		.setNegativeButton(R.string.no, null)
    		.show();		       		
    	}
		else {
			callPhone(number);
		}
	}
	
	private void callPhone(String number) {
		
	    // ACTION_CALL places the call directly, unlike ACTION_DIAL, which only fills in the
	    // dialer.
	    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
	    startActivity(callIntent);		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	  
	  super.onCreateContextMenu(menu, v, menuInfo);
	  
	  menu.setHeaderTitle(R.string.app_title);
	  menu.setHeaderIcon(R.drawable.icon_16x16);
	  
	  menu.add(0, MENU_BROWSER, 0, R.string.menu_browser);
	  menu.add(0, MENU_COPY, 0, R.string.menu_copy);
	  menu.add(0, MENU_SMS, 0, R.string.menu_send);
	  menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
	}	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	  boolean handled = true;
	  
	  // info.position selects the long-pressed row, and every case below reads from that cursor
	  // row.
	  mCursor.moveToPosition(info.position);
	  switch (item.getItemId()) {
	    
	    case MENU_DELETE:	    	
	    	
	    	// Borrar de la base de datos
	    	mDB.execSQL("DELETE FROM events WHERE _id = " + mCursor.getInt(0));
	    	if ( mEA.updateCursor() ) {
	    		mEA.notifyDataSetChanged();
	    		if ( mCursor.getCount() == 0 ) {
	    			showEmptyText();
	    		}
	    	}
	    	break;
	    	
	    case MENU_COPY:	    	
	    	copyThis(mCursor.getString(2));
	    	break;	    	
	    
	    case MENU_BROWSER:	    	
	    	browseThis(mCursor.getString(2));
	    	break;
	    	
	    case MENU_SMS:
	    	
	    	 Intent sendIntent = new Intent(Intent.ACTION_VIEW);
	         sendIntent.putExtra("sms_body", mCursor.getString(2));
	         // The mms-sms type with an sms_body extra opens the messaging composer prefilled with
	         // the text.
	         sendIntent.setType("vnd.android-dir/mms-sms");
	         startActivity(sendIntent);
	         break;
	         
	    default:
	      handled = super.onContextItemSelected(item);
	  }
	  return(handled);
	}

   /**
    * Order matters: drop the notification, close the socket so the accept loop ends, finish the
    * activity, then System.exit ends the whole process, including any worker threads still
    * running.
    */
   private void exit() { 
    	   
	   try {
		   clearAllNotifications();
	   }
	   catch (Exception e) {}
	   
	   try {
		   if ( null != mServerSocket )
			   mServerSocket.close();
	   }
	   catch(IOException e) {
		   Log.e(TAG, "ERROR clossing socket", e);
	   }
	   
	   try {
		   finish();
	   }
	   catch(Exception e) {}
	   
	   System.exit(0);
   }
   
   private boolean startWebServer() {
	   
	   try {
		   // Binds the port from getPort with a backlog of 10 pending connections; any exception
		   // returns false without starting a thread.
		   mServerSocket = new ServerSocket(getPort(), 10);		   
	   }
	   catch(Exception e) {
		   return false;
	   }
	   mLaunchWebServer = new serverThread( mServerSocket, mHandler);		 
	   // serverThread is run as the Runnable of a new Thread, so accept() blocks that thread and
	   // not the UI.
	   mServerThread = new Thread( mLaunchWebServer );
	   mServerThread.start();
	   
	   try { 
		   // Waits half a second after starting the thread before reporting success.
		   Thread.sleep(500); 
	   } 
	   catch (Exception e) {}
	   
	   return true;
	}
   
   private void stopWebServer() {
	   
	   // Limpiar notificaciones si hubiese
	   clearAllNotifications();
   	
	   // Cerrar socket y thread de servidor web
	   try {
		   // Closing the socket makes the accept() blocked in serverThread throw an IOException,
		   // which breaks its loop.
		   mServerSocket.close();
	   }
	   catch (Exception e) {}
	   
	   if ( null != mLaunchWebServer )
		   try {
			   mLaunchWebServer.stop();
		   }
		   catch (Exception e) {}
		   
		try { 
		  Thread.sleep(500); 
		} 
		catch (Exception e) {}
	}
   
   private void showNotification(int icon, String msg_subtitle, String msg_running, String data) {
	   
       long when = System.currentTimeMillis();  	   
       // msg_running is the ticker text; the subtitle passed to setLatestEventInfo below is the
       // message itself.
       Notification notifyDetails = new Notification(icon, msg_running, when);
       
       // Aplicar preferencias
       if ( prefsSound() )
    	   notifyDetails.defaults |= Notification.DEFAULT_SOUND;
       if ( prefsVibrate() )  
    	   notifyDetails.defaults |= Notification.DEFAULT_VIBRATE;
       
       // Tapping the notification removes it.
       notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL;
       
       PendingIntent intent;  
       
       Util.ContentType ct = util.getType(data);
       if ( ct == Util.ContentType.URL) {
    	    if (data.startsWith("www")) 
    	    	data="http://"+ data;
    	   
		   Intent notifyIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(data));		   
		   notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);				
		   intent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
       }
       else if ( ct == Util.ContentType.EMAIL) {
    	   
			Intent notifyIntent = new Intent(android.content.Intent.ACTION_SEND);
			notifyIntent.setType("plain/text");
			notifyIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { data });
			notifyIntent.putExtra(android.content.Intent.EXTRA_SUBJECT , "");
			notifyIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);				
			// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
			// the recipient address is current.
			intent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
       }
       else if ( ct == Util.ContentType.PHONE) {
    	   
    	   Intent notifyIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + data));
    	   notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);				
		   intent = PendingIntent.getActivity(this, 0, notifyIntent, 0);    	   
       }
       else {
    	   // Cargar mi propia activity para que se vea el mensaje completo en pantalla.
		   Intent notifyIntent = new Intent(this.getApplicationContext(), wifiMessages.class);   
		   // For plain text, reopens this activity; CLEAR_TOP with SINGLE_TOP reuses an instance
		   // already on top instead of stacking a new one.
		   notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		   intent = PendingIntent.getActivity(getApplicationContext(), 0, notifyIntent, 0);  
       }
       
       Context context = getApplicationContext();
       CharSequence contentTitle = getResources().getString(R.string.app_title);

       notifyDetails.setLatestEventInfo(context, contentTitle, msg_subtitle, intent);

       // Because the id is fixed, this replaces any earlier message notification.
       mNotificationManager.notify(START_NOTIFICATION_ID, notifyDetails);        
    }
   
   private void clearAllNotifications() {
	   
	   try {
		   // Cancels only the shared id; the try covers a manager that is still null.
		   mNotificationManager.cancel(START_NOTIFICATION_ID);
	   }
	   catch (Exception e) {}
   }
   
   private void showHelpDialog(){
   
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
	    // The dialog shows the address clients must connect to, as the wifi IP plus the port from
	    // getPort.
	    builder.setMessage( getString(R.string.message_about) + "\n\n       IP: " + getWifiIp(mWifiManager) + ":" + getPort() ) 
	    	   .setCancelable(true)
	    	   .setPositiveButton(R.string.button_aceptar, new DialogInterface.OnClickListener() {
	    		   	public void onClick(DialogInterface dialog, int id) {
	    		   		dialog.cancel();
	    		   	}
	    	   })
	    	   .setNegativeButton(R.string.button_web, new DialogInterface.OnClickListener() {
	    		   public void onClick(DialogInterface dialog, int id) {
	    			   openWebBrowser("http://apps.example/wifimessages");
		    	   	}
	    	   });

	     builder.setIcon(R.drawable.icon_16x16);
	     builder.create();	
	     builder.setTitle(R.string.app_title);
	    
	     builder.show();
    }
   
   public String getWifiIp(WifiManager wifiManager) {
	   
	   String ip = "";
	   if ( checkWifiState(this) ) { 	   
		   int ipAddr = wifiManager.getConnectionInfo().getIpAddress();
		   // getIpAddress returns the address with its first octet in the low byte, so bytes are
		   // read low to high; for example 0x0101A8C0 becomes 192.168.1.1.
		   ip = (ipAddr & 0xFF) + "." + ((ipAddr >> 8) & 0xFF) + "." + ((ipAddr >> 16) & 0xFF) + "." + ((ipAddr >> 24) & 0xFF);
	   }
	   else {
		   // When wifi is not ready, the no-IP message string is returned instead of an address.
		   return getString(R.string.message_noip);
	   }
	   return ip;
   }
   
   public static boolean checkWifiState(Context context) {
	   
	   try {
		   
	       WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	       WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
	       // Wifi counts as ready only if it is enabled and the connection reports an SSID; any
	       // exception, such as a null service, gives false.
	       return ( mWifiManager.isWifiEnabled() && (wifiInfo.getSSID() != null) );
	   }
	   catch (Exception e) {}
	   return false;
   }
   
   public int getPort() {
	   
	   // A fixed port, used both for binding the server and for the address shown in the about
	   // dialog.
	   return 8085;
   }
   
   private void openWebBrowser(String url) {
	   
	   // Completar el esquema si falta
	   if (url.startsWith("www"))
		   url = "http://" + url;
	   
	   Intent i = new Intent(Intent.ACTION_VIEW);
	   Uri u = Uri.parse(url);
	   i.setData(u);
	   startActivity(i);
   }
   
   private boolean prefsVibrate() {
	   
	   SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	   // All three preference readers default to false when the key has never been set.
	   return pref.getBoolean(getResources().getString(R.string.pref_vibrate_key), false);
   }
   
   private boolean prefsSound() {
	   
	   SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	   return pref.getBoolean(getResources().getString(R.string.pref_sound_key), false);
   }
   
   private boolean prefsAvisoLlamar() {
	   
	   SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	   return pref.getBoolean(getResources().getString(R.string.pref_call_key), false);
   }
   
   // Thread que escucha en el puerto y lanza los procesadores de peticiones. 
   private class serverThread extends Thread{
       
	   private ServerSocket mServerSocket;
	   private Handler mHandler;
       
          public serverThread(ServerSocket serverSocket, Handler handler) {
        	  mServerSocket = serverSocket;
        	  mHandler = handler;
          }
       
          @Override
          public void run() {

        	  // Loops until accept or worker creation throws, one connection per pass.
        	  while(true) {        		  
                  try {
                	  
                      // Blocks until a client connects; it throws once stopWebServer, exit or
                      // onDestroy closes the socket.
                      final Socket socket = mServerSocket.accept();
                      
                      // Avisar a la UI
                      Message m1 = new Message();
                      // Tells the UI to show the progress spinner.
                      m1.what = ID_DATA_START;
                      mHandler.sendMessage(m1);
              
                      // Crear el procesador de la peticion
                      try {
                  		// Each connection gets its own worker thread with the same handler, so the
                  		// loop returns to accept() right away.
                  		HttpRequestHandler worker = new HttpRequestHandler(socket, mHandler);   	
                  		Thread thread = new Thread(worker);
                  		thread.start(); 
	              	}
                      catch(Exception e) {
                      	Log.e(TAG, "ERROR handing request: " + e.getMessage());
                      	// A failure creating the worker ends the accept loop entirely, not just
                      	// this connection.
                      	break;
                      }
                      
                      // Avisar a la UI
                      Message m = new Message();
                      // The spinner is turned off as soon as the worker starts, not when it
                      // finishes.
                      m.what = ID_DATA_END;
                      mHandler.sendMessage(m);
              
                  } catch (IOException e) {
                	  // The IOException from a closed socket is the normal way this thread exits.
                	  break;
                  }
              }
          }
   }   
}
