package com.google.android.gms.plus;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.b.ac;
import com.google.android.gms.b.y;

import java.util.ArrayList;

/**
 * Thin wrapper: every method forwards unchanged to the instance built in the constructor, so this
 * class adds no state or checks of its own.
 */
public class b implements com.google.android.gms.a.b {
   final ac a;

   b(Context context, String packageName, String clientPackageName, String accountName, com.google.android.gms.a.b.a_2 connectionCallbacks, com.google.android.gms.a.b.b_2 connectionFailedListener, String[] requiredFeatures, String[] visibleActivities, String[] scopes) {
      this.a = new ac(context, packageName, clientPackageName, accountName, connectionCallbacks, connectionFailedListener, requiredFeatures, visibleActivities, scopes);
   }

   public void a() {
      this.a.c();
   }

   public boolean b(com.google.android.gms.a.b.a_2 connectionCallbacks) {
      return this.a.b(connectionCallbacks);
   }

   public boolean b(com.google.android.gms.a.b.b_2 connectionFailedListener) {
      return this.a.b(connectionFailedListener);
   }

   public void a(b.b_2 listener, Uri uri, int size) {
      this.a.a(listener, uri, size);
   }

   public void a(c listener, String query) {
      this.a.a(listener, query);
   }

   public boolean b() {
      return this.a.d();
   }

   public void c() {
      this.a.e();
   }

   public void a(com.google.android.gms.a.b.a_2 connectionCallbacks) {
      this.a.a(connectionCallbacks);
   }

   public void a(com.google.android.gms.a.b.b_2 connectionFailedListener) {
      this.a.a(connectionFailedListener);
   }

   public void c(com.google.android.gms.a.b.a_2 connectionCallbacks) {
      this.a.c(connectionCallbacks);
   }

   public void c(com.google.android.gms.a.b.b_2 connectionFailedListener) {
      this.a.c(connectionFailedListener);
   }

   public static class a_2 {
      private String b;
      private com.google.android.gms.a.b.a_2 c;
      private com.google.android.gms.a.b.b_2 d;
      private Context a;
      private String i;
      private String[] f;
      private ArrayList<String> e;
      private String h;
      private String[] g;

      /**
       * Both package-name values start as the context's own package, and the scope list starts
       * with the plus.login scope.
       */
      public a_2(Context context, com.google.android.gms.a.b.a_2 connectionCallbacks, com.google.android.gms.a.b.b_2 connectionFailedListener) {
         this.a = context;
         this.c = connectionCallbacks;
         this.d = connectionFailedListener;
         this.e = new ArrayList();
         this.i = this.a.getPackageName();
         this.h = this.a.getPackageName();
         this.e.add("https://www.googleapis.com/auth/plus.login");
      }

      /**
       * Removes every scope, including the default one the constructor added; returns the same
       * builder so calls can be chained.
       */
      public b.a_2 a() {
    	  this.e.clear();
          return this;
      }

      public b b() {
         // Fall back to the placeholder account when none was set
         if(this.b == null) {
            this.b = "<<default account>>";
         }

         // Scopes keep insertion order; after a() with nothing added back, an empty array is
         // passed on.
         String[] scopeArray = (String[])this.e.toArray(new String[this.e.size()]);
         return new b(this.a, this.i, this.h, this.b, this.c, this.d, this.f, this.g, scopeArray);
      }
   }

   public interface b_2 {
      void a(com.google.android.gms.a.a_2 result, ParcelFileDescriptor descriptor);
   }

   public interface c {
      void a(com.google.android.gms.a.a_2 result, y data);
   }
}
