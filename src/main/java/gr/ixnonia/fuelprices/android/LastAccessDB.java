/*
 * One cached last_access row: fuel type, timestamps, language and response bytes.
 */
package gr.ixnonia.fuelprices.android;

public class LastAccessDB {
	long id;
	int fuelTypeId;
	long serverTstamp;
	long clientTstamp;
	String serverLang;
	byte[] response;
}
