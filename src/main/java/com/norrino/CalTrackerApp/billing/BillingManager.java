/*
 * Connects to the Play billing service, turns owned products into boolean feature flags in the
 * activity's private SharedPreferences, and reacts to new purchases. Once setup succeeds,
 * restorePurchase queries owned one-time products, and restorePermission rewrites every flag from
 * that set, then sets isload_purchased. New purchases arrive in onPurchasesUpdated and go to
 * handlePurchase, which acknowledges purchased but unacknowledged items. After a successful
 * acknowledgement, updatePermission switches on the flags for that product ID and
 * savePurchaseDataToServer adds a record to a Firestore collection. Dialogs go through whichever
 * of the two activity types was passed in.
 */
package com.norrino.CalTrackerApp.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.norrino.CalTrackerApp.CameraActivity;
import com.norrino.CalTrackerApp.LandingCameraDialog;
import com.norrino.CalTrackerApp.LandingDialog;
import com.norrino.CalTrackerApp.MainActivity;
import com.norrino.CalTrackerApp.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as the purchases listener of its own billing client, so purchase flows started
 * through getBillingClient report their results back to this class.
 */
public class BillingManager implements PurchasesUpdatedListener {

  private static final String TAG = "BillingManager";

  private final BillingClient mBillingClient;
  /**
   * At most one of mact and cact is set, chosen by the constructor from the activity's runtime
   * type; with any other activity both stay null and no dialogs are shown.
   */
  private MainActivity mact;
  private CameraActivity cact;
  private SharedPreferences prefs;
  /**
   * Results of the two queries in restorePurchase; both stay null until their asynchronous
   * responses arrive.
   */
  private List<Purchase> purList,purSubList;

  /**
   * Any Activity works for the billing client and the preferences, but only MainActivity or
   * CameraActivity get dialogs.
   */
  public BillingManager(Activity act) {
    if (act instanceof MainActivity) {
      mact = (MainActivity) act;
    }else if(act instanceof CameraActivity){
      cact = (CameraActivity) act;
    }
    mBillingClient = BillingClient
        .newBuilder(act)
        .setListener(this)
        .enablePendingPurchases()
        .build();
    // Setup is asynchronous, and the restore runs only from this callback; a disconnect is ignored
    // here.
    mBillingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        // A non-OK setup code skips the restore, so stored flags keep their previous values.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          Log.d(TAG, "billing client is ready");
          restorePurchase();
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
      }
    });
    // The preferences file is named after the package; every permission_* flag this class writes
    // lives in it.
    prefs = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE);
  }

  /**
   * Starts two independent queries whose responses may arrive in either order. Only the one-time
   * product query feeds restorePermission.
   */
  public void restorePurchase() {
    Log.d(TAG, "restore purchase data");
    // Maps each purchase's first product ID to the purchase; a later purchase with the same ID
    // replaces the earlier one, which is harmless because only key presence is read.
    final HashMap<String, Purchase> purchased = new HashMap<String, Purchase>();
    mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
      @Override
      public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
          purList = list;
          // A null list skips restorePermission, leaving earlier flags and isload_purchased
          // unchanged; an empty list still runs it and sets every flag to false.
          if(purList != null)
          {
            Log.d(TAG,"query purchased inapp size"+purList.size());
            for(int i=0;i<purList.size();i++)
            {
              Purchase p = purList.get(i);
              Log.d(TAG,"purchased SKU="+p.getSkus()+","+p.getPurchaseToken());
              // Only the first product ID counts, so a purchase carrying several IDs contributes
              // just its first.
              purchased.put(p.getSkus().get(0),p);
            }
            restorePermission(purchased);
          }

      }
    });
    // This result is stored only for getPurchaseSubList and is not passed to restorePermission.
    mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
      @Override
      public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
          purSubList = list;
      }
    });

  }

  /**
   * Recomputes all seven flags from scratch rather than only setting them, so a product missing
   * from the query turns its flags off. Each flag is true when any key in its list is present; for
   * example, a map holding only inapp_combo1 gives noads and graph true and the other five false.
   */
  private void restorePermission(HashMap<String, Purchase> purchased) {
    Log.d(TAG,"restore permission");
    boolean noads = false,fgraph;
    boolean ffood,facti,frecipe,fbackup;
    boolean fcamera;
    if (purchased.containsKey("inapp_ads") ||
        purchased.containsKey("inapp_combo1") ||
        purchased.containsKey("inapp_combo3") ||
        purchased.containsKey("inapp_combo2") ||
        purchased.containsKey("sub_1m") ||
        purchased.containsKey("sub_6m") ||
        purchased.containsKey("sub_1y")) {
      noads = true;
    }
    if (purchased.containsKey("inapp_graph") ||
        purchased.containsKey("inapp_combo1") ||
        purchased.containsKey("inapp_combo3") ||
        purchased.containsKey("inapp_combo2") ||
        purchased.containsKey("sub_1m") ||
        purchased.containsKey("sub_6m") ||
        purchased.containsKey("sub_1y")) {
      fgraph = true;
    }else fgraph = false;

    // The food, activity, recipe and camera conditions test the same seven keys, so these four
    // flags always come out equal.
    if (purchased.containsKey("inapp_food") ||
        purchased.containsKey("inapp_food_activity") ||
        purchased.containsKey("inapp_combo3") ||
        purchased.containsKey("inapp_combo2") ||
        purchased.containsKey("sub_1m") ||
        purchased.containsKey("sub_6m") ||
        purchased.containsKey("sub_1y")) {
      ffood = true;
    }else ffood = false;

    if (purchased.containsKey("inapp_food") ||
        purchased.containsKey("inapp_food_activity") ||
        purchased.containsKey("inapp_combo3") ||
        purchased.containsKey("inapp_combo2") ||
        purchased.containsKey("sub_1m") ||
        purchased.containsKey("sub_6m") ||
        purchased.containsKey("sub_1y")) {
      facti = true;
    }else facti = false;
    if (purchased.containsKey("inapp_food") ||
        purchased.containsKey("inapp_food_activity") ||
        purchased.containsKey("inapp_combo3") ||
        purchased.containsKey("inapp_combo2") ||
        purchased.containsKey("sub_1m") ||
        purchased.containsKey("sub_6m") ||
        purchased.containsKey("sub_1y")) {
      frecipe = true;
    }else frecipe = false;
    // Backup is the only flag that the sub_backup_* products grant, and no one-time product grants
    // it.
    if (purchased.containsKey("sub_backup_1m") ||
        purchased.containsKey("sub_backup_6m") ||
        purchased.containsKey("sub_backup_1y") ||
        purchased.containsKey("sub_1m") ||
        purchased.containsKey("sub_6m") ||
        purchased.containsKey("sub_1y")) {
      fbackup = true;
    }else fbackup = false;
    if (purchased.containsKey("inapp_food") ||
            purchased.containsKey("inapp_food_activity") ||
            purchased.containsKey("inapp_combo3") ||
            purchased.containsKey("inapp_combo2") ||
            purchased.containsKey("sub_1m") ||
            purchased.containsKey("sub_6m") ||
            purchased.containsKey("sub_1y")) {
      fcamera = true;
    }else fcamera = false;
    
    Log.d(TAG,"ads="+noads+",graph="+fgraph+",food="+ffood+",act="+facti);
    // Each flag is written with its own editor and an asynchronous apply, so the seven writes are
    // not one atomic batch.
    prefs.edit().putBoolean("permission_noads", noads).apply();
    prefs.edit().putBoolean("permission_graph", fgraph).apply();
    prefs.edit().putBoolean("permission_food", ffood).apply();
    prefs.edit().putBoolean("permission_activity", facti).apply();
    prefs.edit().putBoolean("permission_recipe", frecipe).apply();
    prefs.edit().putBoolean("permission_backup", fbackup).apply();
    prefs.edit().putBoolean("permission_camera", fcamera).apply();

    Log.d(TAG,"restore premission:"+fcamera);

    // Written after the flags to mark that a restore has completed.
    prefs.edit().putBoolean("isload_purchased", true).apply();
  }

  /**
   * Only an OK code with a non-null list processes purchases, passing each one to handlePurchase
   * in turn; other codes only log or show a dialog.
   */
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
        && purchases != null) {
      for (Purchase purchase : purchases) {
        Log.d(TAG, "purchase:" + purchase.getSkus() + "," + purchase.getPurchaseTime());
        handlePurchase(purchase);
      }
    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      // Handle an error caused by a user cancelling the purchase flow.
      Log.d(TAG, "onPurchasesUpdated() - user cancelled the purchase flow");
    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      Log.d(TAG, "onPurchasesUpdated() - user already have item");

      // The already-owned dialog appears only when the manager was built with a MainActivity; from
      // CameraActivity this case is only logged.
      LandingDialog dialog = LandingDialog.newInstance("คุณได้ซื้อแพคเกจนี้แล้ว","ไม่สามารถซื้อซ้ำได้", R.drawable.ic_error_black_24dp);
      if(mact!=null) {
        FragmentTransaction ft = mact.getSupportFragmentManager().beginTransaction();
        ft.add(dialog, null);
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, where a plain commit would throw.
        ft.commitAllowingStateLoss();
      }


    } else {
      Log.d(TAG, "onPurchasesUpdated() - got unknown resultCode: " + billingResult.getResponseCode());
    }
  }

  /**
   * Grants access only from the acknowledgement callback. A pending or already acknowledged
   * purchase is skipped without any flag change; already acknowledged items get flags only through
   * restorePermission.
   */
  private void handlePurchase(final Purchase purchase) {
    Log.d(TAG,"purchase : " + purchase.getSkus() + ","+purchase.getOrderId() + ","+purchase.getPurchaseToken());
    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
      @Override
      public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        Log.d(TAG, "onAcknowledgeResponse:" + billingResult.getResponseCode());
        // On OK the flags are granted before the Firestore write starts, so a failed write still
        // leaves access granted.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          updatePermission(purchase);
          savePurchaseDataToServer(purchase);
        }else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR){
          Log.d(TAG,"Failed code 5 DEVELOPER ERROR: allow to pass");
          updatePermission(purchase);
        } else {
          Log.d(TAG,"acknowledge failed:"+billingResult.getResponseCode());
          // The error dialog shows the numeric response code and the library's debug message.
          LandingDialog dialog = LandingDialog.newInstance("พบปัญหาในการซื้อแพคเกจ กรุณาลองใหม่อีกครั้งค่ะ","Error:"+ billingResult.getResponseCode()+","+billingResult.getDebugMessage(), R.drawable.ic_error_black_24dp);
          if(mact!=null) {
            FragmentTransaction ft = mact.getSupportFragmentManager().beginTransaction();
            ft.add(dialog, null);
            ft.commitAllowingStateLoss();
          }else if(cact!=null){
            FragmentTransaction ft = cact.getSupportFragmentManager().beginTransaction();
            ft.add(dialog, null);
            ft.commitAllowingStateLoss();
          }
        }
      }
    };

    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
      if (!purchase.isAcknowledged()) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
      }
    }
  }

  /**
   * Adds a new document with a generated ID on every call. The Firebase token falls back to an
   * empty string when none is stored. The purchase token is also kept locally under
   * purchase_token, and the write's outcome is only logged.
   */
  private void savePurchaseDataToServer(Purchase purchase) {
    Log.d(TAG,"save purchase data");
    String firebaseToken = prefs.getString("firebase_token","");
    prefs.edit().putString("purchase_token",purchase.getPurchaseToken()).apply();
    FirebaseFirestore db = FirebaseFirestore.getInstance();
    Map<String, Object> data = new HashMap<>();
    data.put("purchaseToken",purchase.getPurchaseToken());
    data.put("firebaseToken",firebaseToken);
    data.put("status","new");
    data.put("sku",purchase.getSkus().get(0));
    // The timestamp is filled in by the Firestore server, not the device clock.
    data.put("updated_date", FieldValue.serverTimestamp());
    db.collection("purchase").add(data)
        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
          @Override
          public void onSuccess(DocumentReference documentReference) {
              Log.d(TAG,"Success save purchase data");
          }
        })
        .addOnFailureListener(new OnFailureListener() {
          @Override
          public void onFailure(Exception e) {
            Log.w(TAG, "Error writing document", e);
          }
        });
  }

  /**
   * Unlike restorePermission, this only switches flags on for the bought product and never clears
   * any. An ID not listed here changes nothing and shows no dialog; for example, sub_6m sets seven
   * flags, while sub_backup_6m sets only backup.
   */
  private void updatePermission(Purchase purchase) {
    Log.d(TAG,"update permission");
    String sku = purchase.getSkus().get(0);
    switch (sku){
      case "inapp_ads":
        Log.d(TAG,"purchase:inapp_ads");
        addPermissionNoAds();
        showUpgradeSuccessDialog();
        break;
      case "inapp_graph":
        Log.d(TAG,"purchase:inapp_graph");
        addPermissionGraph();
        showUpgradeSuccessDialog();

        break;
      case "inapp_combo1":
        Log.d(TAG,"purchase:inapp_combo1");
        addPermissionNoAds();
        addPermissionGraph();
        showUpgradeSuccessDialog();

        break;
      case "inapp_combo2":
        Log.d(TAG,"purchase:inapp_combo2");
        addPermissionNoAds();
        addPermissionGraph();
        addPermissionFood();
        showUpgradeSuccessDialog();
        break;
      case "inapp_food":
        Log.d(TAG,"purchase:inapp_food");
        addPermissionFood();
        showUpgradeSuccessDialog();
        break;
      case "inapp_combo3":
        Log.d(TAG,"purchase:inapp_combo3");
        addPermissionNoAds();
        addPermissionGraph();
        addPermissionFood();
        addPermissionActivity();
        addPermissionRecipe();
        addPermissionCamera();
        showUpgradeSuccessDialog();

        break;
      case "inapp_food_activity":
        Log.d(TAG,"purchase:inapp_food_activity");
        addPermissionFood();
        addPermissionActivity();
        addPermissionRecipe();
        showUpgradeSuccessDialog();

        break;
      case "sub_1m":
        Log.d(TAG,"purchase:sub_1m");
        addPermissionNoAds();
        addPermissionGraph();
        addPermissionFood();
        addPermissionActivity();
        addPermissionRecipe();
        addPermissionBackup();
        addPermissionCamera();
        // Subscription cases go through showLoginDialog, which ends in the same success dialog.
        showLoginDialog();
        break;
      case "sub_6m":
        Log.d(TAG,"purchase:sub_6m");
        addPermissionNoAds();
        addPermissionGraph();
        addPermissionFood();
        addPermissionActivity();
        addPermissionRecipe();
        addPermissionBackup();
        addPermissionCamera();
        showLoginDialog();
        break;
      case "sub_1y":
        Log.d(TAG,"purchase:sub_1y");
        addPermissionNoAds();
        addPermissionGraph();
        addPermissionFood();
        addPermissionActivity();
        addPermissionRecipe();
        addPermissionBackup();
        addPermissionCamera();
        showLoginDialog();
        break;
      case "sub_backup_1m":
        Log.d(TAG,"purchase:sub_backup_1m");
        addPermissionBackup();
        showLoginDialog();
        break;
      case "sub_backup_6m":
        Log.d(TAG,"purchase:sub_backup_6m");
        addPermissionBackup();
        showLoginDialog();
        break;
      case "sub_backup_1y":
        Log.d(TAG,"purchase:sub_backup_1y");
        addPermissionBackup();
        showLoginDialog();
        break;
    }
  }

  /**
   * The activity's allow-update flag gates the dialog and is cleared right after showing it, so
   * later calls stay silent until the activity sets it again. A combo purchase calls this once,
   * after all its flags are set.
   */
  private void showUpgradeSuccessDialog() {
    Log.d(TAG, "showUpgradeSuccess");
    if (mact != null) {
      boolean allowUpdated = mact.getAllowUpdatePurchased();
      Log.d(TAG, "allow updated:" + allowUpdated);
      if (allowUpdated) {
        LandingDialog dialog = LandingDialog.newInstance("","",0,false);
        FragmentTransaction ft = mact.getSupportFragmentManager().beginTransaction();
        ft.add(dialog, null);
        ft.commitAllowingStateLoss();
        mact.setAllowUpdatePurchased(false);
      }
    }else{
      if(cact != null){
        boolean allowUpdated = cact.getAllowUpdatePurchased();
        if(allowUpdated){
          LandingCameraDialog dialog = LandingCameraDialog.newInstance("","",0,false);
          FragmentTransaction ft = cact.getSupportFragmentManager().beginTransaction();
          ft.add(dialog, null);
          ft.commitAllowingStateLoss();
          cact.setAllowUpdatePurchased(false);

          // Looked up by tag; if no such dialog is open, nothing is dismissed.
          DialogFragment designDialog = (DialogFragment) cact.getSupportFragmentManager().findFragmentByTag("DesignDialog");
          if (designDialog != null) {
            designDialog.dismiss();
          }
        }
      }
    }
  }

  /**
   * Used for subscription products; it logs and then shows the success dialog.
   */
  private void showLoginDialog() {
    Log.d(TAG, "create backup schedule after purchase subs");
    showUpgradeSuccessDialog();
  }


  /**
   * Each add method sets one flag to true and never to false; only restorePermission clears flags.
   */
  private void addPermissionRecipe() {
    Log.d(TAG,"Add permission recipe");
    prefs.edit().putBoolean("permission_recipe", true).apply();
  }
  private void addPermissionBackup() {
    Log.d(TAG,"Add permission backup");
    prefs.edit().putBoolean("permission_backup", true).apply();
  }

  private void addPermissionCamera() {
    Log.d(TAG,"Add permission camera");
    prefs.edit().putBoolean("permission_camera", true).apply();
  }

  private void addPermissionActivity() {
    Log.d(TAG,"Add permission activity");
    prefs.edit().putBoolean("permission_activity", true).apply();
  }
  private void addPermissionFood() {
    Log.d(TAG,"Add permission food");
    prefs.edit().putBoolean("permission_food", true).apply();
  }
  private void addPermissionGraph() {
    Log.d(TAG,"Add permission graph");
    prefs.edit().putBoolean("permission_graph", true).apply();
  }
  private void addPermissionNoAds() {
    Log.d(TAG,"Add permission noads");
    prefs.edit().putBoolean("permission_noads", true).apply();
  }
  /**
   * Exposed so callers can start purchase flows on the client whose listener is this manager.
   */
  public BillingClient getBillingClient() {
    return mBillingClient;
  }

  /**
   * Null until the subscription query has answered, and also when that answer's list is null.
   */
  public List<Purchase> getPurchaseSubList() {
    return purSubList;
  }

  /**
   * Ends the connection; nothing here reconnects, so further billing needs a new manager.
   */
  public void destroy() {
    mBillingClient.endConnection();
  }
}
