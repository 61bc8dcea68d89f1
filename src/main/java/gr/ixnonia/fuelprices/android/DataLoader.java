package gr.ixnonia.fuelprices.android;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class DataLoader extends AsyncTask<Uri, Void, Void> {

	// result value for loadStatus
	final static int LOAD_STATUS_OK=0;
	final static int LOAD_STATUS_FAILED=1;
	final static int LOAD_STATUS_NOT_ONLINE=2;
	
	
	private MainActivity activity;
	private DataSQLHelper sqlHelper;
	
	private boolean isOnline;
	private String clientLang;
	
	// communication Java structures with MainActivity objects 
	private int fuelTypeId;
	private List<Brand> brands;
	private List<Product> products;
	private List<SrvPoi> srvPois;
	
	// data loading results
	private int loadStatus;
	
	
	DataLoader(MainActivity activity, int fuelTypeId, List<Brand> brands, List<Product> products, List<SrvPoi> srvPois) {
		this.activity=activity;
		this.fuelTypeId=fuelTypeId;
		this.brands=brands;
		this.products=products;
		this.srvPois=srvPois;
	}
	
	// attach a new activity; notify it at once if loading has already finished
	void setActivity(MainActivity activity) {
		this.activity = activity;
		if (this.getStatus()==AsyncTask.Status.FINISHED) {
			notifyActivityTaskCompleted();
		}
	}
	

	// return value from last load operation
	int getLoadStatus() {
		return loadStatus;
	}
	
	@Override
	protected void onPreExecute() {
		activity.showProgressDialog();
		// prepare the sql connections
		sqlHelper=new DataSQLHelper(activity);
		isOnline=Various.isOnline(activity);
		clientLang=activity.getResources().getConfiguration().locale.getISO3Language();
    }
	
    @Override
    protected Void doInBackground(Uri... params) {
    	Log.d(Various.APP_LOG_NAME, "before communication");
    	List<Brand> newBrands=new ArrayList<Brand>();
		List<Product> newProducts=new ArrayList<Product>();
		List<SrvPoi> newSrvPois=new ArrayList<SrvPoi>();

		loadStatus=getAllFuelPricesV6(newBrands, newProducts, newSrvPois);
		
		Log.d(Various.APP_LOG_NAME, String.format("getprices returns loadStatus=%d", loadStatus));
		Log.d(Various.APP_LOG_NAME, "after communication");

		// copy new data from local array to common array used by MainActivity 
		brands.clear();
		products.clear();
		srvPois.clear();
		if (loadStatus!=LOAD_STATUS_FAILED) {
			brands.addAll(newBrands);
			products.addAll(newProducts);
			srvPois.addAll(newSrvPois);
		}
		return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    	// notify MainActivity, if connected
		notifyActivityTaskCompleted();
    }

    private void notifyActivityTaskCompleted() {
        if (null != activity)
        {
        	activity.onTaskCompleted();
        }
    }
    
    int getAllFuelPricesV6(List<Brand> brands, List<Product> products, List<SrvPoi> srvPois) {
    	try {
    		// try to retieve last cached result
    		byte[] inputData;
    		boolean isReloaded;
    		int newLoadStatus;
    		LastAccessDB lastAccess=sqlHelper.getLastAccess();
    		if ( (lastAccess==null || lastAccess.fuelTypeId != fuelTypeId)
    			|| (System.currentTimeMillis()/1000 - lastAccess.clientTstamp) >= 60) {
    			// not recently used data, or never called before
    			// try to reload data from server
    			if (!isOnline) {
    				// no recent data and not online
    				if (lastAccess==null || lastAccess.fuelTypeId!=fuelTypeId) {
        				// no recent data and no past data
    					Log.d(Various.APP_LOG_NAME, "not online and no past data");
    	        		return LOAD_STATUS_FAILED;
    				} else {
    					// no recent data but we have past data
        				inputData=lastAccess.response;
        				Log.d(Various.APP_LOG_NAME, "reuse (not online)");
        				isReloaded=false;
        				newLoadStatus=LOAD_STATUS_NOT_ONLINE;
    				}
    			} else {
    				// we are online
    				// no recent data
            		// try to reload data from server
    				long srvTstamp=0;
    				if ( lastAccess!=null && lastAccess.fuelTypeId == fuelTypeId
    	        			&& (System.currentTimeMillis()/1000 - lastAccess.clientTstamp) < 43200 /* twelve hours */) {
    					// reuse server tstamp
    					srvTstamp=lastAccess.serverTstamp;
    				}
    				
    				String preferedLanguage="";
    				if ( clientLang.compareToIgnoreCase("ell")==0 )
    					preferedLanguage="ell";
    				else
    					preferedLanguage="eng";

    				
    				
    				String urlStr = String.format("%s/FuelPricesV6_%s_%d.gz", Communication.SERVER_PATH, preferedLanguage, fuelTypeId);
    	        	Log.d(Various.APP_LOG_NAME, String.format("%s.getAllFuelPricesV6: %s", Various.APP_LOG_NAME, urlStr));

    	        	inputData=Communication.doGET(urlStr, srvTstamp==0 ? null : new Date(srvTstamp*1000));
    	        	if (inputData.length!=0) {
    	        		// new data loaded from server
    	        		isReloaded=true;
    	        		newLoadStatus=LOAD_STATUS_OK;
    	        		Log.d(Various.APP_LOG_NAME, "reloaded");
    	        	} else {
    	        		// nothing loaded from server, reuse old
        				inputData=lastAccess.response;
        				isReloaded=false;
        				newLoadStatus=LOAD_STATUS_OK;
        				Log.d(Various.APP_LOG_NAME, "reuse (server empty response)");
    	        	}
    			}
    		} else {
        		// recent data, reuse them
				inputData=lastAccess.response;
				isReloaded=false;
				newLoadStatus=LOAD_STATUS_OK;
				Log.d(Various.APP_LOG_NAME, "reuse (recent)");
    		}
    		
			// save returned objects to data structures
			LastAccessDB newLastAccess=new LastAccessDB();
    		Various.createObjects(inputData, newLastAccess, brands, products, srvPois);
			
    		// save result of server to SQLite
    		if (isReloaded) {
    			Log.d(Various.APP_LOG_NAME, "saveLastAccess");
    			newLastAccess.fuelTypeId=fuelTypeId;
				newLastAccess.response=inputData;
				sqlHelper.saveLastAccess(newLastAccess);
    		}
			
    		return newLoadStatus;
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    		Log.d(Various.APP_LOG_NAME, String.format("%s.getAllFuelPricesV6: %s", Various.APP_LOG_NAME, ex.getMessage()));
    	}
		return LOAD_STATUS_FAILED;
    }
    
}
