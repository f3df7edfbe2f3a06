/*
 * Shows LEDs for four relays and two sensors, and sends relay commands and periodic status
 * requests over the shared connection held in LoginActivity. A java.util.Timer created in onCreate
 * polls status every two seconds, and each button handler queues a one-shot task on that same
 * timer, so all of these sends run on its single background thread instead of the UI thread. Each
 * send writes an encrypted 40-byte header whose length field matches the payload, then the
 * encrypted payload itself. Relay and sensor states are kept in LoginActivity flags, which
 * SetLEDStatus copies onto the LED images.
 */
package kr.jaltafen.centernew;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class STIOActivity extends Activity
{
    /**
     * LED images for the four relays and two sensors; SetLEDStatus swaps each between the on and
     * off drawables.
     */
    ImageView	m_ivRelay1LED;
    ImageView	m_ivRelay2LED;
    ImageView	m_ivRelay3LED;
    ImageView	m_ivRelay4LED;
    ImageView	m_ivSensor1LED;
    ImageView	m_ivSensor2LED;
    /**
     * Contexts of the LED views, kept only to reach the resources that supply the on and off
     * drawables.
     */
    Context	m_ctRelay1;
    Context	m_ctRelay2;
    Context	m_ctRelay3;
    Context	m_ctRelay4;
    Context	m_ctSensor1;
    Context	m_ctSensor2;
    /**
     * True while a relay command task is sending, and the status poll skips its request while it
     * is set. It is written from the timer thread.
     */
    public boolean	m_bCmdSend;

    /**
     * In milliseconds, used both as the first delay and as the repeat period of the status poll.
     */
    public static final int TIMER_INTERVAL = 2 * 1000;
    /**
     * Created in onCreate and onRestart, then cancelled and nulled in onStop and onDestroy. The
     * click handlers schedule their tasks on it, so they rely on it being set.
     */
    Timer		m_tmStatus;
    /**
     * Kept in a field so that onRestart can run this body again from a fresh wrapper task.
     */
    TimerTask	m_tmTask;
    
    @Override
    protected void onCreate(Bundle savedInstancesState)
    {
	super.onCreate(savedInstancesState);
	
	setContentView(R.layout.stio);

	m_ivRelay1LED = (ImageView) findViewById(R.id.RelayLED1);
	m_ivRelay2LED = (ImageView) findViewById(R.id.RelayLED2);
	m_ivRelay3LED = (ImageView) findViewById(R.id.RelayLED3);
	m_ivRelay4LED = (ImageView) findViewById(R.id.RelayLED4);
	m_ivSensor1LED = (ImageView) findViewById(R.id.SensorLED1);
	m_ivSensor2LED = (ImageView) findViewById(R.id.SensorLED2);

	m_ctRelay1 = m_ivRelay1LED.getContext();
	m_ctRelay2 = m_ivRelay2LED.getContext();
	m_ctRelay3 = m_ivRelay3LED.getContext();
	m_ctRelay4 = m_ivRelay4LED.getContext();
	m_ctSensor1 = m_ivSensor1LED.getContext();
	m_ctSensor2 = m_ivSensor2LED.getContext();

	// Publishes this instance through a static field of LoginActivity, and onDestroy sets it back
	// to null.
	LoginActivity.stio = this;
	m_bCmdSend = false;
	// Periodically request the I/O status unless a relay command is being sent
	m_tmTask = new TimerTask() {
	    public void run() {
		// Every exception is swallowed here, because an exception escaping run would end the
		// Timer's thread and stop all later polls and queued commands.
		try {
		    if(!m_bCmdSend) {
			// Status request payload, which puts the fixed text admin in the slot where the relay
			// commands put m_strIOPass.
			String strSend = LoginActivity.m_strCenterID + "$" + "admin" + "$" + "11";
			// The length is counted in KSC5601 bytes, the same encoding sendWiznetMessage uses, so
			// the header's length field agrees with what is written. A string with multibyte
			// characters has more bytes than chars.
			int nLen = strSend.getBytes("KSC5601").length;
			sendKHHeader(LoginActivity.KHCMD_CHAT, LoginActivity.KHWHO_MANAGER, LoginActivity.m_strCurrentClientID, nLen);
			sendWiznetMessage(strSend);
		    }

		} catch (Exception e) {
		}
	    }
	};

	m_tmStatus = new Timer();
	// This schedule call is fixed-delay: the first poll runs two seconds after creation, and each
	// later one two seconds after the previous one actually ran.
	m_tmStatus.schedule(m_tmTask, TIMER_INTERVAL, TIMER_INTERVAL);
    }
    
    @Override
    protected void onRestart()
    {
	super.onRestart();
	// onStop cancelled the status timer: it asks again, with the same request
	m_tmStatus = new Timer();
	// A wrapper is needed because a TimerTask that was scheduled once cannot be scheduled again,
	// even on a new Timer. The wrapper just delegates to m_tmTask.run.
	m_tmStatus.schedule(new TimerTask() {
	    public void run() {
		m_tmTask.run();
	    }
	}, TIMER_INTERVAL, TIMER_INTERVAL);
    }

    @Override
    protected void onStop()
    {
	// Polling stops while the activity is not visible. Nulling the field lets onDestroy skip a
	// second cancel.
	if(m_tmStatus != null) m_tmStatus.cancel();
	m_tmStatus = null;
	LoginActivity.m_bPreventLogout = false;
	super.onStop();
    }
    
    @Override
    protected void onDestroy()
    {
	// Cancels the timer if it is still set, then withdraws the static reference so LoginActivity
	// no longer reaches this instance.
	if(m_tmStatus != null) m_tmStatus.cancel();
	m_tmStatus = null;
	LoginActivity.stio = null;
	super.onDestroy();
    }
    
    /**
     * Copies the six LoginActivity flags onto the LED images and logs each state. It changes
     * views, so it has to be run on the UI thread.
     */
    public final Runnable SetLEDStatus = new Runnable() {
	public void run() {
	    if(LoginActivity.m_bRelay1IsOn) {
		Log.i("STIOActivity", "Timer fired......... Relay1 On");
		m_ivRelay1LED.setImageDrawable(m_ctRelay1.getResources().getDrawable(R.drawable.on));
	    }else {
		Log.i("STIOActivity", "Timer fired......... Relay1 Off");
		m_ivRelay1LED.setImageDrawable(m_ctRelay1.getResources().getDrawable(R.drawable.off));
	    }

	    if(LoginActivity.m_bRelay2IsOn) {
		Log.i("STIOActivity", "Timer fired......... Relay2 On");
		m_ivRelay2LED.setImageDrawable(m_ctRelay2.getResources().getDrawable(R.drawable.on));
	    }else {
		Log.i("STIOActivity", "Timer fired......... Relay2 Off");
		m_ivRelay2LED.setImageDrawable(m_ctRelay2.getResources().getDrawable(R.drawable.off));
	    }

	    if(LoginActivity.m_bRelay3IsOn) {
		Log.i("STIOActivity", "Timer fired......... Relay3 On");
		m_ivRelay3LED.setImageDrawable(m_ctRelay3.getResources().getDrawable(R.drawable.on));
	    }else {
		Log.i("STIOActivity", "Timer fired......... Relay3 Off");
		m_ivRelay3LED.setImageDrawable(m_ctRelay3.getResources().getDrawable(R.drawable.off));
	    }

	    if(LoginActivity.m_bRelay4IsOn) {
		Log.i("STIOActivity", "Timer fired......... Relay4 On");
		m_ivRelay4LED.setImageDrawable(m_ctRelay4.getResources().getDrawable(R.drawable.on));
	    }else {
		Log.i("STIOActivity", "Timer fired......... Relay4 Off");
		m_ivRelay4LED.setImageDrawable(m_ctRelay4.getResources().getDrawable(R.drawable.off));
	    }

	    if(LoginActivity.m_bSensor1IsOn) {
		Log.i("STIOActivity", "Timer fired......... Sensor1 On");
		m_ivSensor1LED.setImageDrawable(m_ctSensor1.getResources().getDrawable(R.drawable.on));
	    }else {
		Log.i("STIOActivity", "Timer fired......... Sensor1 Off");
		m_ivSensor1LED.setImageDrawable(m_ctSensor1.getResources().getDrawable(R.drawable.off));
	    }

	    if(LoginActivity.m_bSensor2IsOn) {
		Log.i("STIOActivity", "Timer fired......... Sensor2 On");
		m_ivSensor2LED.setImageDrawable(m_ctSensor2.getResources().getDrawable(R.drawable.on));
	    }else {
		Log.i("STIOActivity", "Timer fired......... Sensor2 Off");
		m_ivSensor2LED.setImageDrawable(m_ctSensor2.getResources().getDrawable(R.drawable.off));
	    }
	}
    };

    // 40-byte header: command, sender type, ID from offset 2, little-endian payload length at 36
    public void sendKHHeader(byte bCmd, byte bWho, String strID, int nCount) throws Exception
    {
	// Bytes that are never written stay zero, so an ID shorter than 34 bytes is zero-padded
	// through offset 35.
	byte[] b = new byte[40];

	b[0] = bCmd;
	b[1] = bWho;

	byte[] bTemp = strID.getBytes("KSC5601");
	int nLen2 = bTemp.length;
	// IDs of 35 to 38 bytes spill into offsets 36 to 39 and are overwritten by the length written
	// next. IDs of 39 bytes or more throw ArrayIndexOutOfBoundsException before anything is sent.
	for(int i=0; i<nLen2; i++) b[i+2] = bTemp[i];

	// Example: nCount 300 is 0x012C, which gives the bytes 0x2C, 0x01, 0x00 and 0x00 at offsets 36
	// to 39.
	b[36] = (byte) ((nCount >> 0) & 0xFF);
	b[37] = (byte) ((nCount >> 8) & 0xFF);
	b[38] = (byte) ((nCount >> 16) & 0xFF);
	b[39] = (byte) ((nCount >> 24) & 0xFF);

	byte[] bEnc = LoginActivity.myEncrypt(LoginActivity.MC_KEY, LoginActivity.MC_C1, LoginActivity.MC_C2, b, 40);
	// Locking m_osData keeps this block whole against other writers that lock the same stream. The
	// header and the payload are locked separately.
	synchronized (LoginActivity.m_osData) {
	    LoginActivity.m_osData.write(bEnc, 0, 40);
	}	
    }

    /**
     * Returns without writing when LoginActivity.m_sockLogin is null. Unlike sendKHHeader, it
     * swallows every exception.
     */
    public void sendWiznetMessage(String strSend) {
	if(LoginActivity.m_sockLogin != null) {
	    try {
		// The buffer holds at most 64 payload bytes, so a longer string throws in the copy loop
		// and the catch drops the message.
		byte[] b = new byte[64];

		byte[] bTemp = strSend.getBytes("KSC5601");
		int nLen2 = bTemp.length;
		for(int i=0; i<nLen2; i++) b[i] = bTemp[i];
		// Only the first nLen2 bytes are encrypted and written, so the zero tail of the buffer is
		// never sent.
		byte[] bEnc = LoginActivity.myEncrypt(LoginActivity.MC_KEY, LoginActivity.MC_C1, LoginActivity.MC_C2, b, nLen2);
		synchronized (LoginActivity.m_osData) {
		    LoginActivity.m_osData.write(bEnc, 0, nLen2);
		}
	    } catch (Exception e) {
	    }
	}
    }

    /**
     * Queues a one-shot task with zero delay on m_tmStatus, which keeps the socket write off the
     * UI thread. The payload is centerID$m_strIOPass$code, where relay n uses code 2n-1 for on and
     * 2n for off; for example, relay 3 on sends 05 and off sends 06.
     */
    public void onRelay1OnClick(View v)
    {
	m_tmStatus.schedule(new TimerTask() { public void run() {
	m_bCmdSend = true;
	try {
	    String strSend = LoginActivity.m_strCenterID + "$" + LoginActivity.m_strIOPass + "$01";
	    int nLen = strSend.getBytes("KSC5601").length;
	    sendKHHeader(LoginActivity.KHCMD_CHAT, LoginActivity.KHWHO_MANAGER, LoginActivity.m_strCurrentClientID, nLen);
	    sendWiznetMessage(strSend);
	    // Sleeping on the timer thread holds back the next queued task, including the next poll,
	    // by 10 ms.
	    Thread.sleep(10);

	} catch (Exception e) {
	}
	// Placed after the catch, so the flag returns to false whether or not the send succeeded.
	m_bCmdSend = false;
	}}, 0);
    }
    
    public void onRelay1OffClick(View v)
    {
	m_tmStatus.schedule(new TimerTask() { public void run() {
	m_bCmdSend = true;
	try {
	    String strSend = LoginActivity.m_strCenterID + "$" + LoginActivity.m_strIOPass + "$02";
	    int nLen = strSend.getBytes("KSC5601").length;
	    sendKHHeader(LoginActivity.KHCMD_CHAT, LoginActivity.KHWHO_MANAGER, LoginActivity.m_strCurrentClientID, nLen);
	    sendWiznetMessage(strSend);
	    Thread.sleep(10);

	} catch (Exception e) {
	}
	m_bCmdSend = false;
	}}, 0);
    }
    
    /**
     * A push sends the on code, waits 600 ms on the timer thread, then sends the off code. The
     * next poll or queued click waits at least that long.
     */
    public void onRelay1PushClick(View v)
    {
	m_tmStatus.schedule(new TimerTask() { public void run() {
	m_bCmdSend = true;
	try {
	    String strSend = LoginActivity.m_strCenterID + "$" + LoginActivity.m_strIOPass + "$01";
	    int nLen = strSend.getBytes("KSC5601").length;
	    sendKHHeader(LoginActivity.KHCMD_CHAT, LoginActivity.KHWHO_MANAGER, LoginActivity.m_strCurrentClientID, nLen);
	    sendWiznetMessage(strSend);
	    Thread.sleep(600);

	    strSend = LoginActivity.m_strCenterID + "$" + LoginActivity.m_strIOPass + "$02";
	    nLen = strSend.getBytes("KSC5601").length;
	    sendKHHeader(LoginActivity.KHCMD_CHAT, LoginActivity.KHWHO_MANAGER, LoginActivity.m_strCurrentClientID, nLen);
	    sendWiznetMessage(strSend);
	    Thread.sleep(10);

	} catch (Exception e) {
	}
	m_bCmdSend = false;
	}}, 0);
    }
    
    /**
     * Relay 2 uses code 03 for on, with the same flow as relay 1.
     */
    public void onRelay2OnClick(View v)
    {
	m_tmStatus.schedule(new TimerTask() { public void run() {
	m_bCmdSend = true;
	try {
	    String strSend = LoginActivity.m_strCenterID + "$" + LoginActivity.m_strIOPass + "$03";
	    int nLen = strSend.getBytes("KSC5601").length;
	    sendKHHeader(LoginActivity.KHCMD_CHAT, LoginActivity.KHWHO_MANAGER, LoginActivity.m_strCurrentClientID, nLen);
	    sendWiznetMessage(strSend);
	    Thread.sleep(10);

	} catch (Exception e) {
	}
	m_bCmdSend = false;
	}}, 0);
    }
    
    /**
     * Code 04 switches relay 2 off.
     */
    public void onRelay2OffClick(View v)
    {
	m_tmStatus.schedule(new TimerTask() { public void run() {
	m_bCmdSend = true;
	try {
	    String strSend = LoginActivity.m_strCenterID + "$" + LoginActivity.m_strIOPass + "$04";
	    int nLen = strSend.getBytes("KSC5601").length;
	    sendKHHeader(LoginActivity.KHCMD_CHAT, LoginActivity.KHWHO_MANAGER, LoginActivity.m_strCurrentClientID, nLen);
	    sendWiznetMessage(strSend);
	    Thread.sleep(10);

	} catch (Exception e) {
	}
	m_bCmdSend = false;
	}}, 0);
    }
    
    /**
     * Pulses relay 2 with 03, then 04 after 600 ms.
     */
    public void onRelay2PushClick(View v)
    {
	m_tmStatus.schedule(new TimerTask() { public void run() {
	m_bCmdSend = true;
	try {
	    String strSend = LoginActivity.m_strCenterID + "$" + LoginActivity.m_strIOPass + "$03";
	    int nLen = strSend.getBytes("KSC5601").length;
	    sendKHHeader(LoginActivity.KHCMD_CHAT, LoginActivity.KHWHO_MANAGER, LoginActivity.m_strCurrentClientID, nLen);
	    sendWiznetMessage(strSend);
	    Thread.sleep(600);

	    strSend = LoginActivity.m_strCenterID + "$" + LoginActivity.m_strIOPass + "$04";
	    nLen = strSend.getBytes("KSC5601").length;
	    sendKHHeader(LoginActivity.KHCMD_CHAT, LoginActivity.KHWHO_MANAGER, LoginActivity.m_strCurrentClientID, nLen);
	    sendWiznetMessage(strSend);
	    Thread.sleep(10);

	} catch (Exception e) {
	}
	m_bCmdSend = false;
	}}, 0);
    }
    
    /**
     * Relay 3 uses code 05 for on.
     */
    public void onRelay3OnClick(View v)
    {
	m_tmStatus.schedule(new TimerTask() { public void run() {
	m_bCmdSend = true;
	try {
	    String strSend = LoginActivity.m_strCenterID + "$" + LoginActivity.m_strIOPass + "$05";
	    int nLen = strSend.getBytes("KSC5601").length;
	    sendKHHeader(LoginActivity.KHCMD_CHAT, LoginActivity.KHWHO_MANAGER, LoginActivity.m_strCurrentClientID, nLen);
	    sendWiznetMessage(strSend);
	    Thread.sleep(10);

	} catch (Exception e) {
	}
	m_bCmdSend = false;
	}}, 0);
    }
    
    /**
     * Code 06 switches relay 3 off.
     */
    public void onRelay3OffClick(View v)
    {
	m_tmStatus.schedule(new TimerTask() { public void run() {
	m_bCmdSend = true;
	try {
	    String strSend = LoginActivity.m_strCenterID + "$" + LoginActivity.m_strIOPass + "$06";
	    int nLen = strSend.getBytes("KSC5601").length;
	    sendKHHeader(LoginActivity.KHCMD_CHAT, LoginActivity.KHWHO_MANAGER, LoginActivity.m_strCurrentClientID, nLen);
	    sendWiznetMessage(strSend);
	    Thread.sleep(10);

	} catch (Exception e) {
	}
	m_bCmdSend = false;
	}}, 0);
    }
    
    /**
     * Pulses relay 3 with 05, then 06 after 600 ms.
     */
    public void onRelay3PushClick(View v)
    {
	m_tmStatus.schedule(new TimerTask() { public void run() {
	m_bCmdSend = true;
	try {
	    String strSend = LoginActivity.m_strCenterID + "$" + LoginActivity.m_strIOPass + "$05";
	    int nLen = strSend.getBytes("KSC5601").length;
	    sendKHHeader(LoginActivity.KHCMD_CHAT, LoginActivity.KHWHO_MANAGER, LoginActivity.m_strCurrentClientID, nLen);
	    sendWiznetMessage(strSend);
	    Thread.sleep(600);

	    strSend = LoginActivity.m_strCenterID + "$" + LoginActivity.m_strIOPass + "$06";
	    nLen = strSend.getBytes("KSC5601").length;
	    sendKHHeader(LoginActivity.KHCMD_CHAT, LoginActivity.KHWHO_MANAGER, LoginActivity.m_strCurrentClientID, nLen);
	    sendWiznetMessage(strSend);
	    Thread.sleep(10);

	} catch (Exception e) {
	}
	m_bCmdSend = false;
	}}, 0);
    }
    
    /**
     * Relay 4 uses code 07 for on.
     */
    public void onRelay4OnClick(View v)
    {
	m_tmStatus.schedule(new TimerTask() { public void run() {
	m_bCmdSend = true;
	try {
	    String strSend = LoginActivity.m_strCenterID + "$" + LoginActivity.m_strIOPass + "$07";
	    int nLen = strSend.getBytes("KSC5601").length;
	    sendKHHeader(LoginActivity.KHCMD_CHAT, LoginActivity.KHWHO_MANAGER, LoginActivity.m_strCurrentClientID, nLen);
	    sendWiznetMessage(strSend);
	    Thread.sleep(10);

	} catch (Exception e) {
	}
	m_bCmdSend = false;
	}}, 0);
    }
    
    /**
     * Code 08 switches relay 4 off.
     */
    public void onRelay4OffClick(View v)
    {
	m_tmStatus.schedule(new TimerTask() { public void run() {
	m_bCmdSend = true;
	try {
	    String strSend = LoginActivity.m_strCenterID + "$" + LoginActivity.m_strIOPass + "$08";
	    int nLen = strSend.getBytes("KSC5601").length;
	    sendKHHeader(LoginActivity.KHCMD_CHAT, LoginActivity.KHWHO_MANAGER, LoginActivity.m_strCurrentClientID, nLen);
	    sendWiznetMessage(strSend);
	    Thread.sleep(10);

	} catch (Exception e) {
	}
	m_bCmdSend = false;
	}}, 0);
    }
    
    /**
     * Pulses relay 4 with 07, then 08 after 600 ms. If the first send throws, the off code is
     * never sent, because the catch skips the rest of the block.
     */
    public void onRelay4PushClick(View v)
    {
	m_tmStatus.schedule(new TimerTask() { public void run() {
	m_bCmdSend = true;
	try {
	    String strSend = LoginActivity.m_strCenterID + "$" + LoginActivity.m_strIOPass + "$07";
	    int nLen = strSend.getBytes("KSC5601").length;
	    sendKHHeader(LoginActivity.KHCMD_CHAT, LoginActivity.KHWHO_MANAGER, LoginActivity.m_strCurrentClientID, nLen);
	    sendWiznetMessage(strSend);
	    Thread.sleep(600);

	    strSend = LoginActivity.m_strCenterID + "$" + LoginActivity.m_strIOPass + "$08";
	    nLen = strSend.getBytes("KSC5601").length;
	    sendKHHeader(LoginActivity.KHCMD_CHAT, LoginActivity.KHWHO_MANAGER, LoginActivity.m_strCurrentClientID, nLen);
	    sendWiznetMessage(strSend);
	    Thread.sleep(10);

	} catch (Exception e) {
	}
	m_bCmdSend = false;
	}}, 0);
    }
    
}
