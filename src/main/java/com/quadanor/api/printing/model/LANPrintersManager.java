package com.quadanor.api.printing.model;

import com.quadanor.api.printing.PrinterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Singleton registry of LAN printers keyed by serial. It keeps both a map and an insertion-ordered
 * list, and the two must change together.
 */
public final class LANPrintersManager {
	
	
	/**
	 * Interface to register with LANPrintersManager so that any time the
	 * list of printers changes, this callback is called. Then clients can
	 * call LANPrintersManager's methods to retrieve the list.
	 */
	public interface PrintersListChangeListener {
		public void onPrintersListChanged(String serial);
		public void onPrintersListChanged(Printer printer);
	}
		
	/**
	 * SINGLETON OBJECT
	 */
	private static LANPrintersManager mInstance;
	
	private Map<String, Printer> lanPrintersMap;
	
	private ArrayList<Printer> printersList;
	
	private String TAG = LANPrintersManager.class.getSimpleName();
	
	private PrintersListChangeListener printerManagerListener;
	private PrintersListChangeListener printerDiscovererListener;
	
	private PrintersListChangeListener mListener;
	
	private LANPrintersManager() {
		lanPrintersMap = new HashMap<>();
		printersList = new ArrayList<>();
		printerManagerListener = PrinterManager.getInstance();
		printerDiscovererListener = null;
	}
	
	/**
	 * Lazy creation without locking. The first call also fetches the PrinterManager instance.
	 */
	public static LANPrintersManager getInstance() {
		if (mInstance == null) {
			mInstance = new LANPrintersManager();
		}
		return mInstance;
	}
	
	/**
	 * Sets a listener to be notified when a printer is added
	 * @param printerDiscovererListener the listener
	 */
	public void setPrinterDiscovererListener(PrintersListChangeListener printerDiscovererListener) {
		this.printerDiscovererListener = printerDiscovererListener;
	}
	
	public Map<String, Printer> getAllDiscoveredPrinters() {
		// Returns the live map, not a copy. Changes made through it bypass the list and the
		// listeners.
		return lanPrintersMap;
	}
	
	public ArrayList<Printer> getAllDiscoveredPrintersArray() {
		return printersList;
	}
	
	public boolean isPrinterWithSerialOnLAN(String serial) {
		return lanPrintersMap.get(serial) != null;
	}
	
	public Printer getPrinterWithSerial(String serial) {
		if (isPrinterWithSerialOnLAN(serial)) {
			return lanPrintersMap.get(serial);
		}
		return null;
	}

	public void setChangeListener(PrintersListChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Adds a printer to the discovered printers list
	 * @param printer the printer to add
	 */
	public void addPrinter(Printer printer) {
		
		// A serial already present is ignored, so a duplicate neither enters the list nor fires
		// listeners.
		if (!isPrinterWithSerialOnLAN(printer.getSerialNumber())) {
			lanPrintersMap.put(printer.getSerialNumber(), printer);
			printersList.add(printer);
			// PrinterManager is always notified and is fetched again if it was null.
			if (printerManagerListener == null) {
				printerManagerListener = PrinterManager.getInstance();
			}
			// Each listener gets both callbacks, the serial first and then the printer.
			printerManagerListener.onPrintersListChanged(printer.getSerialNumber());
			printerManagerListener.onPrintersListChanged(printer);
			if (printerDiscovererListener != null) {
				printerDiscovererListener.onPrintersListChanged(printer.getSerialNumber());
				printerDiscovererListener.onPrintersListChanged(printer);
			}
		}
	}
	
	/**
	 * Removes a printer from the discovered printers map and list.
	 * No listener is notified.
	 * @param serial the printer's unique identifier
	 */
	public void removePrinter(String serial) {
		if (isPrinterWithSerialOnLAN(serial)) {
			lanPrintersMap.remove(serial);
			for (Printer p : printersList) {
				if (p.getSerialNumber().equals(serial)) {
					// Returning straight after the remove keeps the for-each iterator from
					// advancing over the changed list.
					printersList.remove(p);
					return;
				} 
				
			}
		}
	}
	
	public void clear() {
		// Clears both collections without notifying any listener.
		lanPrintersMap.clear();
		printersList.clear();
	}
	
}
