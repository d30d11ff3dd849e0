/*
 * Talks to a bound service through Messengers and collects its address, holiday and weather
 * reports, telling registered listeners once all three have arrived. When the service connects,
 * this handler registers itself as a client and asks for the three reports; replies come back
 * through replyMessenger into handleMessage, which stores any payload and marks that report. The
 * most recently constructed instance is kept in a static field, and the static getters and setup
 * methods all go through it, so an instance must be constructed before setUpdateView,
 * addUpdateListener or checkMessage are called.
 */
package main;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.View;

import holiday.Holiday;

import java.util.ArrayList;

import service.ServiceTask;

import weather.WeatherObject;

public class ServiceHandler extends Handler implements ServiceConnection {
	private final int RPT_ADDRESS = 0;
	private final int RPT_WEATHER = 1;
	private final int RPT_HOLIDAY = 2;
	/**
	 * Getters return null while no handler has been constructed.
	 */
	private static ServiceHandler This;

	private Messenger replyMessenger = new Messenger(this);
	private Messenger msgService;
	/**
	 * One flag per RPT_ index, created on connection; reportNewUpdate writes into it, so reports
	 * are expected only after onServiceConnected.
	 */
	private boolean[] reportChecks;
	public ArrayList<Holiday.Item> holidayList;
	public Address address;
	public WeatherObject weatherObject;
	public View updateView;
	public ArrayList<NewUpdateListener> listeners = new ArrayList<NewUpdateListener>();

	public ServiceHandler() {
		super();
		This = this;
	}

	public static ArrayList<Holiday.Item> getHolidayList() {
		ArrayList<Holiday.Item> ret = null;
		if (This != null) {
			ret = This.holidayList;
		}
		return ret;
	}

	public static Address getAddress() {
		Address ret = null;
		if (This != null) {
			ret = This.address;
		}
		return ret;
	}

	public static WeatherObject getWeather() {
		WeatherObject ret = null;
		if (This != null) {
			ret = This.weatherObject;
		}
		return ret;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case ServiceTask.MSG_WEATHER_REPORT:
				reportNewUpdate(RPT_WEATHER);
				break;
			case ServiceTask.MSG_HOLIDAYS_REPORT:
				onHolidayReport(msg);
				break;
			case ServiceTask.MSG_ADDRESS_REPORT:
				onAddressReport(msg);
				break;
		}
	}

	@Override
	public void onServiceConnected(ComponentName cn, IBinder service) {
		// A new connection starts with all flags clear, so listeners hear nothing until that
		// connection has delivered all three reports.
		reportChecks = new boolean[3];
		msgService = new Messenger(service);
		// Registration is sent before the three requests, and every message carries replyMessenger
		// as replyTo so answers arrive in handleMessage.
		sendMessage(ServiceTask.MSG_REGISTER_CLIENT);
		sendMessage(ServiceTask.MSG_GET_ADDRESS);
		sendMessage(ServiceTask.MSG_GET_HOLIDAYS);
		sendMessage(ServiceTask.MSG_GET_WEATHER);
	}

	@Override
	public void onServiceDisconnected(ComponentName cn) {
	}

	private void onHolidayReport(Message msg) {
		Bundle bundle = msg.getData();
		// The Bundle needs this class loader to unparcel the Holiday.Item values it carries.
		bundle.setClassLoader(Holiday.Item.class.getClassLoader());
		holidayList = (ArrayList<Holiday.Item>)bundle.get(ServiceTask.HOLIDAY_REPORT);
		reportNewUpdate(RPT_HOLIDAY);
	}

	private void onAddressReport(Message msg) {
		Bundle bundle = msg.getData();
		bundle.setClassLoader(Address.class.getClassLoader());
		address = (Address)bundle.get(ServiceTask.ADDRESS_REPORT);
		reportNewUpdate(RPT_ADDRESS);
	}

	public void sendMessage(int msgId) {
		try {
			Message msg = Message.obtain(null, msgId);
			msg.replyTo = replyMessenger;
			// Before the service connects msgService is null; the resulting exception is caught
			// and printed, and the message is dropped.
			msgService.send(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setUpdateView(View view) {
		if (view != null) {
			This.updateView = view;
		}
	}

	public static void addUpdateListener(NewUpdateListener l) {
		if (l != null && !This.listeners.contains(l)) {
			This.listeners.add(l);
		}
	}

	/**
	 * If a message with this code is queued, handles a new, data-less message with the same code
	 * at once; the queued message is not removed and is still handled later.
	 */
	public static void checkMessage(int what) {
		if (This.hasMessages(what)) {
			Message msg = This.obtainMessage(what);
			This.handleMessage(msg);
		}
	}

	private void reportNewUpdate(int index) {
		reportChecks[index] = true;
		// Only the address flag is reset after notifying, so weather and holiday stay marked and
		// the next notification fires as soon as a new address report arrives.
		if (reportChecks[RPT_ADDRESS] & reportChecks[RPT_WEATHER] & reportChecks[RPT_HOLIDAY]) {
			try {
				reportChecks[RPT_ADDRESS] = false;
				// A listener that throws is reported and the rest still hear of the update.
				for (NewUpdateListener l : listeners) {
					try {
						if (l != null) l.newUpdate(updateView);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public interface NewUpdateListener {
		public void newUpdate(View view);
	}
}
