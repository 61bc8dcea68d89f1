package gr.ixnonia.fuelprices.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MyNavigationService extends Service {


   @Override
   public IBinder onBind(Intent intent) {

      // A client is binding to the service with bindService().

      System.out.printf("MY NAVIGATION SERVICE ON BIND\n");

      // Returning null means clients cannot bind to this service.
      return null;
   }
}
