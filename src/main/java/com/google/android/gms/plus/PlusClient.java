/*
 * A Plus API client for Google Play services, configured through the nested Builder. The Builder
 * starts with the context's package name for both package values and one default scope; build()
 * fills in a placeholder account when none was set, turns the scope list into an array and calls
 * the package-private constructor. The constructor creates one PlusClientImpl, and every public
 * method hands its arguments and result straight through to it. Image and people requests report
 * back through the two nested listener interfaces, each of which receives a ConnectionResult
 * together with its payload.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.internal.PlusClientImpl;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;

/**
 * Thin wrapper: every method forwards unchanged to the instance built in the constructor, so this
 * class adds no state or checks of its own.
 */
public class PlusClient implements GooglePlayServicesClient {
   /**
    * Set once in the constructor and never replaced, so each PlusClient keeps the same delegate
    * for its whole life.
    */
   final PlusClientImpl impl;

   /**
    * Package-private, so code outside this package obtains a client only through Builder.build().
    */
   PlusClient(Context context, String packageName, String clientPackageName, String accountName, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener, String[] requiredFeatures, String[] visibleActivities, String[] scopes) {
      this.impl = new PlusClientImpl(context, packageName, clientPackageName, accountName, connectionCallbacks, connectionFailedListener, requiredFeatures, visibleActivities, scopes);
   }

   public void connect() {
      this.impl.connect();
   }

   public boolean isConnectionCallbacksRegistered(GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks) {
      return this.impl.isConnectionCallbacksRegistered(connectionCallbacks);
   }

   public boolean isConnectionFailedListenerRegistered(GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
      return this.impl.isConnectionFailedListenerRegistered(connectionFailedListener);
   }

   /**
    * The size argument is passed on unchanged; the result arrives later through
    * listener.onImageLoaded rather than as a return value.
    */
   public void loadImage(OnImageLoadedListener listener, Uri uri, int size) {
      this.impl.loadImage(listener, uri, size);
   }

   /**
    * The matching people come back through listener.onPeopleLoaded as a PersonBuffer, together
    * with the ConnectionResult of the request.
    */
   public void searchPeople(OnPeopleLoadedListener listener, String query) {
      this.impl.searchPeople(listener, query);
   }

   public boolean isConnected() {
      return this.impl.isConnected();
   }

   public void disconnect() {
      this.impl.disconnect();
   }

   public void registerConnectionCallbacks(GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks) {
      this.impl.registerConnectionCallbacks(connectionCallbacks);
   }

   public void registerConnectionFailedListener(GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
      this.impl.registerConnectionFailedListener(connectionFailedListener);
   }

   public void unregisterConnectionCallbacks(GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks) {
      this.impl.unregisterConnectionCallbacks(connectionCallbacks);
   }

   public void unregisterConnectionFailedListener(GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
      this.impl.unregisterConnectionFailedListener(connectionFailedListener);
   }

   public static class Builder {
      /**
       * Stays null unless set, and build() then replaces it with the placeholder account name.
       */
      private String accountName;
      private GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
      private GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener;
      private Context context;
      private String packageName;
      private String[] requiredFeatures;
      /**
       * An ArrayList keeps the scopes in insertion order, and that order carries over to the array
       * build() passes on.
       */
      private ArrayList<String> scopes;
      private String clientPackageName;
      private String[] visibleActivities;

      /**
       * Both package-name values start as the context's own package, and the scope list starts
       * with the plus.login scope.
       */
      public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
         this.context = context;
         this.connectionCallbacks = connectionCallbacks;
         this.connectionFailedListener = connectionFailedListener;
         this.scopes = new ArrayList<String>();
         this.packageName = this.context.getPackageName();
         this.clientPackageName = this.context.getPackageName();
         this.scopes.add("https://www.googleapis.com/auth/plus.login");
      }

      /**
       * Removes every scope, including the default one the constructor added; returns the same
       * builder so calls can be chained.
       */
      public PlusClient.Builder clearScopes() {
         this.scopes.clear();
         return this;
      }

      /**
       * build() writes the placeholder into the builder's own field, so every later call on the
       * same builder reuses it. Each call creates a new PlusClient and, with it, a new
       * PlusClientImpl.
       */
      public PlusClient build() {
         // Fall back to the placeholder account when none was set
         if(this.accountName == null) {
            this.accountName = "<<default account>>";
         }

         // Scopes keep insertion order; after clearScopes() with nothing added back, an empty
         // array is passed on.
         String[] scopeArray = this.scopes.toArray(new String[this.scopes.size()]);
         return new PlusClient(this.context, this.packageName, this.clientPackageName, this.accountName, this.connectionCallbacks, this.connectionFailedListener, this.requiredFeatures, this.visibleActivities, scopeArray);
      }
   }

   /**
    * Receives the request's ConnectionResult together with a descriptor for the loaded image data.
    */
   public interface OnImageLoadedListener {
      void onImageLoaded(ConnectionResult result, ParcelFileDescriptor descriptor);
   }

   public interface OnPeopleLoadedListener {
      void onPeopleLoaded(ConnectionResult result, PersonBuffer personBuffer);
   }
}
