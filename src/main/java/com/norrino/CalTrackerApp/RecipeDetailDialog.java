/*
 * Shows one recipe in a full-screen dialog with its name, calories, method text, ingredient table,
 * author credit and up to three swipeable images. It also offers actions to log, open the link,
 * save or unsave, delete and report. A recipe whose type is "search" is first refetched from the
 * Firestore "recipe" collection, and the views are filled in the fetch callback; any other recipe
 * fills the views at once. Saved state is read from the local SQLite "recipe" table on a worker
 * thread, and the result is posted back to the main thread before the save button will act.
 * Calories are masked and logging is blocked unless the "permission_recipe" or "reward_all"
 * preference is set or the recipe is the user's own.
 */
package com.norrino.CalTrackerApp;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.norrino.CalTrackerApp.adapter.ImageSwipeAdapter;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.Ingredient;
import com.norrino.CalTrackerApp.model.RecipeFirebase;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Transaction;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All state lives in instance fields set by the newInstance factories and by the lifecycle
 * callbacks; nothing is passed through a fragment arguments Bundle.
 */
public class RecipeDetailDialog extends DialogFragment {
    private static final String TAG = "RecipeDetailDialog";
    /**
     * Every view-filling method reads this field, so it must be non-null before initialAction
     * runs; getRecipeData replaces it with a fully loaded copy.
     */
    private RecipeFirebase recipe;
    private FirebaseFirestore db;
    private DatabaseHelper dbHelper;
    /**
     * Set by isSavedRecipe from the local table and flipped by saveRecipe; saved_id holds the
     * local row _id that an unsave deletes.
     */
    private boolean isSaved = false;
    private long saved_id;
    private ImageView save_iv;
    /**
     * True only from the three-argument factory; it turns the save icon into a delete action and
     * lifts the calorie mask and the logging gate.
     */
    private boolean myRecipe = false;
    private RecipeMyFragment mf;
    private SharedPreferences prefs;
    /**
     * Index into R.array.report_reason_list, written to Firestore as a plain number.
     */
    private int selectedReportReason=0;
    /**
     * Read once in onCreate, so a purchase made while the dialog is open is not seen until it is
     * reopened.
     */
    private boolean allow = false;
    /**
     * Stays the empty string when MainActivity has no signed-in user, and is then written as
     * report_user.
     */
    private String uid="";
    private boolean isReward = false;
    /**
     * Null until isSavedRecipe has run; the save click does nothing while it is null, so it never
     * acts on an unknown saved state.
     */
    private String checkStatus;

    /**
     * Used for recipes that are not the user's own; myRecipe stays false and mf stays null, so the
     * delete path is never wired up.
     */
    public static RecipeDetailDialog newInstance(RecipeFirebase r)
    {
        RecipeDetailDialog f = new RecipeDetailDialog();
        f.recipe = r;

        return f;
    }

    /**
     * Used by the user's own list; mf is refreshed after a delete so the list drops the removed
     * row.
     */
    public static RecipeDetailDialog newInstance(RecipeFirebase r,boolean myRecipe,RecipeMyFragment mf)
    {
        RecipeDetailDialog f = new RecipeDetailDialog();
        f.recipe = r;
        f.myRecipe = myRecipe;
        f.mf = mf;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);

        // Both handles are kept for the dialog's life: dbHelper for the local saved-recipe table
        // and db for the shared Firestore recipe documents.
        dbHelper = DatabaseHelper.getInstance(getContext());
        db = FirebaseFirestore.getInstance();

        // The same preferences file is read again for "reward_all" in showRecipeData and
        // openAddLogDialog.
        prefs = getContext().getSharedPreferences(getContext().getPackageName(),Context.MODE_PRIVATE);
        allow = prefs.getBoolean("permission_recipe",false);

        Log.d(TAG,"oncreate allow:"+allow+","+ isReward);

        // Assumes the host activity is MainActivity, as do the other casts in this class.
        FirebaseUser user = ((MainActivity)getActivity()).getFirebaseUser();
        if(user!=null) {
            uid= user.getUid();
        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_recipe_detail, container, false);

        // The close button is wired before any data is loaded, so it still works while a search
        // recipe is being fetched.
        setupToolBar(view);

        if(recipe!=null && recipe.getType()!=null && recipe.getType().equals("search")) { //from search list
            // View filling and progress hiding happen later, inside the Firestore callback.
            getRecipeData(view);
        }else if(recipe!=null) { //from normal saved/own recipe
            initialAction(view);
            initialImageSwipe(view);
            showRecipeData(view);
        }else{
            // Nothing is bound, so an empty layout is returned.
            Log.d(TAG,"recipe is null");
        }

        return view;
    }

    /**
     * Every branch of the callback ends in initialRecipeData, so the progress dialog opened here
     * is always closed. When the document is missing or the read fails, the search placeholder
     * recipe is shown as it is.
     */
    private void getRecipeData(View v){

        ((MainActivity)getActivity()).showProgressDialog();
        String recipe_id = recipe.getRecipeId();
        Log.d(TAG,"getting recipe data from firebase:"+recipe_id);

        DocumentReference docRef = db.collection("recipe").document(recipe_id);
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        Log.d(TAG, "DocumentSnapshot data: " + document.getData());

                        // id, kcal, favorite, priority and created_date are read with getLong and
                        // unboxed, so the document must hold all five; the document id becomes the
                        // recipe id used for saving and reporting.
                        recipe = new RecipeFirebase(document.getLong("id").intValue(),
                                document.getString("name"),
                                document.getLong("kcal").intValue(),
                                document.getString("unit"),
                                document.getString("type"),
                                document.getString("how"),
                                document.getString("infoURL"),
                                document.getString("imageURL"),
                                document.getString("ownerURL"),
                                document.getLong("favorite").intValue(),
                                document.getLong("priority").intValue(),
                                document.getString("status"),
                                document.getString("ingredient"),
                                document.getString("nutrition"),
                                document.getString("created_by"),
                                document.getString("created_by_id"),
                                document.getLong("created_date").longValue(),
                                document.getString("imageURL1"),
                                document.getString("imageURL2"),
                                document.getString("imageURL3"),
                                document.getDate("updated_date"),
                                document.getId());

                        initialRecipeData(v);

                    } else {
                        Log.d(TAG, "No such document");
                        initialRecipeData(v);
                    }
                } else {
                    Log.d(TAG, "get failed with ", task.getException());
                    initialRecipeData(v);
                }
            }
        });

    }
    /**
     * Runs the same three steps as the direct path in onCreateView, then hides the progress dialog
     * shown by getRecipeData.
     */
    private void initialRecipeData(View view){
        initialAction(view);
        initialImageSwipe(view);
        showRecipeData(view);

        ((MainActivity)getActivity()).hideProgressDialog();

    }
    private void initialAction(View view){

        view.findViewById(R.id.add_log_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The recipe is read when the button is clicked, so the values loaded by
                // getRecipeData are the ones logged.
                openAddLogDialog(recipe.getName(),recipe.getKcal(),recipe.getUnit(),recipe.getRecipeId());
            }
        });

        // The link button is hidden when infoURL is null or empty; the lambda captures url, so a
        // later change to the recipe does not alter the link.
        String url = recipe.getInfoURL();
        if (url!=null && !url.equals("")) {
            view.findViewById(R.id.goto_link_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                AppUtils.logFirebaseClick(getContext(), "recipe_detail_open_url","","");
                ((MainActivity) getActivity()).openBrowser(url);

                }
            });
        }else{
            view.findViewById(R.id.goto_link_button).setVisibility(View.GONE);
        }

        save_iv = view.findViewById(R.id.save_recipe_image);

        Log.d(TAG,"myRecipe:"+myRecipe);
        // For an own recipe the icon becomes delete, and the stored joined image string is split
        // back into the three slots before initialImageSwipe reads them.
        if(myRecipe){
            save_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConfirmDialogDelete();
                }
            });
            prepareImageURLtoShow();

        }else{
            save_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(checkStatus!=null){ //force check status before allow saving
                    saveRecipe();
                    }
                }
            });
        }

        // Starts the background lookup that sets isSaved, saved_id and checkStatus, and then sets
        // the icon.
        checkSavedRecipe();

        view.findViewById(R.id.report_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialogReport();
            }
        });

    }
    /**
     * Reverses prepareImageURL: a locally stored imageURL holds up to three URLs, each ending in
     * ';'. Example: "a.jpg;b.jpg;" gives url1 "a.jpg" and url2 "b.jpg"; no third ';' follows, so
     * url3 is left untouched. A string with no ';' stays in imageURL unsplit.
     */
    private void prepareImageURLtoShow(){
        String url = recipe.getImageURL();
        if(url!=null && !url.equals("")) {
            int start = url.indexOf(";");
            if(start>-1){
                String url1 = url.substring(0, start);
                recipe.setImageURL1(url1);
                // Once split, imageURL is cleared, so the joined string is not also used as the
                // author logo URL.
                recipe.setImageURL("");
                Log.d(TAG,"url1:"+url1);

                int next = url.indexOf(";", start + 1);
                if (next > -1) {
                    String url2 = url.substring(start + 1, next);
                    recipe.setImageURL2(url2);
                    Log.d(TAG,"url2:"+url2);

                    int last = url.indexOf(";", next + 1);
                    if(last>-1){
                        String url3 = url.substring(next+1, last);
                        recipe.setImageURL3(url3);
                        Log.d(TAG,"url3:"+url3);
                    }
                }
            }
        }
    }
    private void showConfirmDialogReport(){

        final String[] items = getResources().getStringArray(R.array.report_reason_list);
        // the list opens with the first reason ticked, whatever a cancelled report chose
        selectedReportReason = 0;

        // Picking an item only updates selectedReportReason; nothing is sent until the confirm
        // button is pressed.
        new MaterialAlertDialogBuilder(getContext())
                .setTitle("ต้องการรายงานสูตรอาหารนี้?")
                .setNegativeButton(getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // reportRecipe reads the reason chosen last in the single-choice list, or
                        // 0 if none was picked.
                        reportRecipe();
                        dialog.dismiss();
                    }
                }).setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.d(TAG,"checked:"+i);
                        selectedReportReason = i;
                    }
                })
                .show();

    }
    /**
     * Makes two independent writes with no ordering between them: a transaction that stamps the
     * report fields on the recipe document, and a new document in report_recipe. Each outcome is
     * only logged, so the user gets no feedback either way.
     */
    private void reportRecipe(){

        Log.d(TAG,"report recipe:"+selectedReportReason+","+recipe.getRecipeId());

        final DocumentReference DocRef = db.collection("recipe").document(recipe.getRecipeId());

        db.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(Transaction transaction) {

                // Transaction.update needs the document to exist; if it does not, the transaction
                // fails while the report_recipe add still runs.
                transaction.update(DocRef,"report_reason",selectedReportReason);
                transaction.update(DocRef,"report_user",uid);
                // The server fills in this timestamp when the write commits.
                transaction.update(DocRef,"report_date",FieldValue.serverTimestamp());
                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(@Nullable Void aVoid) {
                Log.d(TAG, "Transaction success!");

            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Transaction failure.", e);

                    }
                });

        // A separate record per report, so repeated reports are kept, whereas the recipe document
        // holds only the latest one.
        Map<String, Object> data = new HashMap<>();
        data.put("recipe_id", recipe.getRecipeId());
        data.put("report_reason", selectedReportReason);
        data.put("report_user", uid);
        data.put("updated_date", FieldValue.serverTimestamp());

        db.collection("report_recipe")
                .add(data)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        Log.d(TAG, "DocumentSnapshot written with ID: " + documentReference.getId());

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error adding document", e);
                    }
                });


    }
    private void showConfirmDialogDelete(){

        new MaterialAlertDialogBuilder(getContext())
                .setTitle("ต้องการลบสูตรอาหาร?")
                .setMessage("กดยืนยันเพื่อลบ :  "+recipe.getName())
                .setNegativeButton(getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                }
                                })
                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSavedRecipe();
                        dialog.dismiss();
                    }
                })
                .show();
    }
    /**
     * Deletes the local row by the recipe's own _id, closes the dialog, then asks the owning list
     * to reload. mf is set only by the three-argument factory, which is also the only way this
     * path is reached.
     */
    private void deleteSavedRecipe(){

        dbHelper.delete("recipe","_id="+recipe.getId());
        Log.d(TAG,"delete saved recipe");
        dismiss();
        mf.refreshData();

    }
    /**
     * Acts as a toggle. With permission and not yet saved, it copies the recipe into the local
     * table as type "saved" and raises the Firestore favorite count. With permission and already
     * saved, it deletes the local row by saved_id. Without permission, it opens the upgrade
     * dialog.
     */
    private void saveRecipe(){

        if (this.allow) {

            Log.d(TAG,"has permission to save");

            if (!isSaved) {
                Log.d(TAG, "saving recipe");
                AppUtils.logFirebaseClick(getContext(), "recipe_detail_save","permission","yes");

                // The three image slots are joined into one string, because the local row has a
                // single imageURL column.
                String prepareImage = prepareImageURL();

                ContentValues values = new ContentValues();
                values.put("name", recipe.getName());
                values.put("kcal", recipe.getKcal());
                values.put("unit", recipe.getUnit());
                // isSavedRecipe finds saved copies by this type together with firebase_id, so both
                // must be written here.
                values.put("type", "saved");
                values.put("infoURL", recipe.getInfoURL());
                values.put("imageURL", prepareImage);
                values.put("ownerURL", recipe.getOwnerURL());
                // The local copy starts at 0; the shared count lives only in Firestore.
                values.put("favorite", 0);
                values.put("priority", recipe.getPriority()); //priority
                values.put("status", "active");
                values.put("ingredient", recipe.getIngredient());
                values.put("nutrition", recipe.getNutrition());
                values.put("created_by", recipe.getCreated_by());
                values.put("created_by_id", recipe.getCreated_by_id());
                values.put("created_date", recipe.getCreated_date());
                // Stored as Date.toString text rather than epoch millis.
                values.put("updated_date", String.valueOf(Calendar.getInstance().getTime()));
                values.put("firebase_id", recipe.getRecipeId());
                values.put("how", recipe.getHow());


                Log.d(TAG, "save recipe=" + values.get("name")+",="+values.get("firebase_id"));

                // SQLiteDatabase.insert returns the new row id, or -1 on failure; the value is
                // kept so the next click can delete this row.
                saved_id = dbHelper.getWritableDatabase().insert("recipe", "", values);

                save_iv.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_bookmark_black_24dp));
                isSaved = true;

                Toast.makeText(getActivity(), "บันทึกเข้าสู่สูตรของฉันเรียบร้อยแล้วค่ะ", Toast.LENGTH_SHORT).show();

                //update favorite recipe on firebase
                int num = recipe.getFavorite();
                num++;
                // FieldValue.increment is applied on the server, so saves by different users add
                // up without a read. Unsaving does not decrement the count.
                db.collection("recipe").document(recipe.getRecipeId())
                        .update("favorite", FieldValue.increment(1));
                Log.d(TAG,"updated favorite="+num);



            } else {
                // Uses saved_id from either the insert above or the lookup in isSavedRecipe.
                dbHelper.delete("recipe","_id="+saved_id);
                Log.d(TAG,"delete saved recipe");
                save_iv.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_bookmark_border_black_24dp));
                isSaved=false;
                Toast.makeText(getActivity(), "ลบสูตรออกจากสูตรของฉันเรียบร้อยแล้วค่ะ", Toast.LENGTH_SHORT).show();
                AppUtils.logFirebaseClick(getContext(), "recipe_detail_unsave","","");
            }

        }else{
            Log.d(TAG,"no permission recipe:"+this.allow);
            ((MainActivity) getActivity()).openUpgradeDialogNoReward();
            AppUtils.logFirebaseClick(getContext(), "recipe_detail_save","permission","no");
        }

    }
    /**
     * Joins the non-empty image URLs, each followed by ';', and gives the empty string when none
     * is set. Example: url1 "a", url2 null, url3 "c" gives "a;c;", so after prepareImageURLtoShow
     * splits it, "c" moves into the second slot.
     */
    private String prepareImageURL(){

        String url="";

        if(recipe.getImageURL1()!=null && !recipe.getImageURL1().equals("")) {
            url += recipe.getImageURL1() + ";";
        }
        if(recipe.getImageURL2()!=null && !recipe.getImageURL2().equals("")) {
            url += recipe.getImageURL2() + ";";
        }
        if(recipe.getImageURL3()!=null && !recipe.getImageURL3().equals("")) {
            url += recipe.getImageURL3() + ";";
        }

        return url;
    }
    private void initialImageSwipe(View v){

        // Must run after any image string has been split, because the adapter is built from the
        // three slots as they are now.
        ViewPager viewpager=(ViewPager) v.findViewById(R.id.viewPager);

        if(recipe!=null){

            ImageSwipeAdapter adapter = new ImageSwipeAdapter(getContext(),
                    recipe.getImageURL1(),recipe.getImageURL2(),recipe.getImageURL3());

            viewpager.setAdapter(adapter);

            TabLayout tabLayout = (TabLayout) v.findViewById(R.id.tabDots);
            // Passing true keeps the dot tabs in step when the adapter's page count changes.
            tabLayout.setupWithViewPager(viewpager, true);

            //don't show tab at bottom if there is only one image
            if(  ( recipe.getImageURL2()==null || recipe.getImageURL2().equals("")) &&
                 ( recipe.getImageURL3()==null || recipe.getImageURL3().equals(""))
            ) {
                // With no second or third image there is nothing to swipe, so the dots are hidden
                // and a spacer keeps the layout height.
                tabLayout.setVisibility(View.GONE);
                v.findViewById(R.id.top_space).setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Called from onViewCreated, before any Firestore fetch completes, so for a search recipe it
     * tests the placeholder's imageURL1. A missing, empty or literal "null" URL hides the image
     * block; otherwise the height is set after the first layout pass.
     */
    private void calculateTopLayoutSize(View v){

        RelativeLayout top_layout = v.findViewById(R.id.top_layout);
        RelativeLayout dot_layout = v.findViewById(R.id.dot_layout);

        ViewGroup.LayoutParams params = top_layout.getLayoutParams();
        // A one-element array lets the anonymous listener write a value that the enclosing method
        // captured.
        int [] size = new int[1];

        if(recipe!=null && recipe.getImageURL1() != null && !recipe.getImageURL1().equals("")
                && !recipe.getImageURL1().equals("null")) {

            ViewTreeObserver vto = v.getViewTreeObserver();

            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = top_layout.getViewTreeObserver();
                    // The listener removes itself on its first call, so the height is set only
                    // once.
                    obs.removeOnGlobalLayoutListener(this);

                    size[0] = top_layout.getWidth();
                    Log.d(TAG, "measure w=" + size[0]);

                    int sw = AppUtils.getScreenWidth(getContext());
                    int sh = AppUtils.getScreenHeight(getContext());

                    int  width;
                    // Example: a 1080x2340 screen gives r≈0.46, so the height is 0.75*1080=810; a
                    // 2340x1080 screen gives r≈2.17>0.8, so the height is 2340/2=1170.
                    float r = (float)sw / sh;
                    width = (int) (sw * 0.75);

                    if(r>0.8F){
                        width = (sw/2);

                    }
                    Log.d(TAG,"compare:"+r+",size="+sw+","+width);

                    params.height = width;
                    top_layout.setLayoutParams(params);
                }
            });
        }else{
            top_layout.setVisibility(View.GONE);
            dot_layout.setVisibility(View.GONE);
        }

    }
    private void showRecipeData(View view){

        TextView name_t = view.findViewById(R.id.recipe_name);
        name_t.setText(recipe.getName());

        TextView unit_t = view.findViewById(R.id.recipe_unit);
        unit_t.setText(recipe.getUnit());

        TextView kcal_t = view.findViewById(R.id.recipe_kcal);
        TextView upgrade_t = view.findViewById(R.id.upgrade_text);

        Log.d(TAG,"showRecipeData:"+recipe.getKcal());

        // Re-read on every show, because a reward can be granted after onCreate.
        isReward = prefs.getBoolean("reward_all",false);

        if(!allow && !isReward && !myRecipe) {
            // mask every digit after the first one
            StringBuilder value = new StringBuilder(String.valueOf(recipe.getKcal()));
            // Example: kcal 350 becomes "3xx", so only the leading digit and the number of digits
            // stay visible.
            for(int i=1;i<value.length();i++) {
                if (!value.toString().substring(0, 1).equals(".")) {
                    value.setCharAt(i,'x');
                }
            }

            kcal_t.setText(value.toString() + " kcal");
            upgrade_t.setVisibility(View.VISIBLE);
            upgrade_t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity)getActivity()).openUpgradePremiumDialog();

                }
            });
        }else {
            kcal_t.setText(recipe.getKcal() + " kcal");
            upgrade_t.setVisibility(View.GONE);//hide it for premium
            // useReward is called each time the data is shown while reward_all is set, even when
            // allow is also true.
            if(isReward){
                ((MainActivity)getActivity()).useReward();
            }
        }

        Log.d(TAG,"image3:"+recipe.getImageURL3());

        TextView favorite_t = view.findViewById(R.id.save_count_text);
        // getType must be non-null here; own recipes hide the shared save count.
        if(recipe.getType().equals("own")){
            favorite_t.setVisibility(View.GONE);
        }else{
            favorite_t.setText("ถูกบันทึก "+recipe.getFavorite()+" ครั้ง");
        }

        String how = recipe.getHow();
        TextView htext = view.findViewById(R.id.recipe_how);
        String newHow;
        // An empty or missing method shows a single "-".
        if(how!=null && !how.equals("")){

            if(how.contains("\n")){//we need to use br tag instead to keep al data from textview
                Log.d(TAG,"contain new line html");
                newHow = how;
                newHow = newHow.replace("\n","<br/>");
            }else{
                newHow = how;
            }
        }else{
            newHow="-";
        }

        Log.d(TAG,"how :"+newHow);

        // The plain text is overwritten at once by the HTML-parsed version below.
        htext.setText(newHow);

        // FROM_HTML_MODE_COMPACT needs API 24; older devices use the one-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            htext.setText(Html.fromHtml(newHow,Html.FROM_HTML_MODE_COMPACT));

        }else{
            htext.setText(Html.fromHtml(newHow));
        }
        Linkify.addLinks(htext,15);

        //ingredient
        Log.d(TAG,"ingredient json:"+recipe.getIngredient());

        TableLayout table = (TableLayout)view.findViewById(R.id.table_ingredient);

        Gson gson = new Gson();
        // Gson returns null for a null or empty JSON string, which leaves the ingredient table
        // empty.
        ArrayList<Ingredient> list = gson.fromJson(recipe.getIngredient(), new TypeToken<ArrayList<Ingredient>>(){}.getType());

        if(list !=null) {
            Log.d(TAG, "list:" + list.size());

            for (int i = 0; i < list.size(); i++) {

                Ingredient b = list.get(i);
                Log.d(TAG, "ingredient:" + list.get(i) + "," + b.getFdesc() + "," + b.getFunit() + ",");

                if (b != null) {
                    // Each row is inflated without a parent and then attached by addView, so its
                    // layout params come from the table.
                    TableRow row = (TableRow) LayoutInflater.from(getContext())
                            .inflate(R.layout.table_recipe_row_show, null);

                    TextView t = row.findViewById(R.id.ingredient);
                    t.setText(b.getFdesc());

                    t = row.findViewById(R.id.ingredient_amt);
                    String amt = "" + AppUtils.formatStringNumber(b.getAmount());
                    t.setText(amt);

                    t = row.findViewById(R.id.ingredient_unit);
                    t.setText(b.getFunit());

                    table.addView(row);
                }
            }
        }

        //name
        String name = recipe.getCreated_by();
        // The author block is hidden for own recipes and when no creator name is set.
        if(name!=null && !name.equals("") && !recipe.getType().equals("own")) {
            TextView by = (TextView) view.findViewById(R.id.recipe_by);
            String owner = recipe.getOwnerURL();
            String imageURL = recipe.getImageURL();

            Log.d(TAG,"owner:"+owner);

            if(owner!=null && !owner.equals("")) {
                // The name becomes an HTML anchor, and a click on the whole TextView also opens
                // the owner URL in MainActivity's browser.
                String link = "by <a href='" + owner + "'>" + name + "</a>";
                Log.d(TAG,"link="+link);
                AppUtils.setTextHTML(by,link);
                by.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).openBrowser(owner);
                    }
                });
            }else{
                by.setText("by "+name);
            }

            // imageURL here serves as the author's logo and is loaded with Glide only when
            // present.
            if(imageURL!=null && !imageURL.equals("")){
                ImageView by_image = view.findViewById(R.id.recipe_by_logo);
                Glide.with(getContext())
                        .load(imageURL)
                        .into(by_image);
            }

        }else{
            view.findViewById(R.id.recipe_by_layout).setVisibility(View.GONE);
        }

    }

    private void setupToolBar(View view)
    {
        view.findViewById(R.id.toolbar_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"click close");
                dismiss();
            }
        });
    }
    /**
     * Uses the same gate as the calorie mask. When allowed, it opens AddLogDialog with kcal as a
     * string and source "recipe", then closes this dialog; otherwise it opens the upgrade dialog.
     */
    private void openAddLogDialog(String name, int kcal,String unit, String recipe_id){

        // Taken before dismiss, so AddLogDialog is shown in the parent's manager and outlives this
        // dialog.
        FragmentManager fm = getParentFragmentManager();

        isReward = prefs.getBoolean("reward_all",false);

        if(!allow && !isReward && !myRecipe) {
            ((MainActivity)getActivity()).openUpgradePremiumDialog();
            AppUtils.logFirebaseClick(getContext(), "recipe_detail_click_add","permission","no");

        }else {
            Log.d(TAG,"open add log:"+name+","+recipe_id);

            AddLogDialog.newInstance(false, name, kcal + "", unit, recipe_id,"recipe")
                    .show(fm, "addLogDialog");

            // Dismissed after show has been called, so the new dialog's transaction is already
            // queued.
            dismiss();

            // The reward is used only when a log dialog was actually opened.
            if(isReward){
                ((MainActivity)getActivity()).useReward();
            }

            AppUtils.logFirebaseClick(getContext(), "recipe_detail_click_add","permission","yes");
        }



    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // The title bar is removed here because setStyle alone does not remove it from this
        // window.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //this is set Title to no title

        // setStatusBarColor needs the FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag; both are applied
        // from API 23 up.
        if (Build.VERSION.SDK_INT >= 23) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            dialog.getWindow().setStatusBarColor(ContextCompat.getColor(getContext(),R.color.colorSecondaryLightDark));
        }

        return dialog;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view on every resume, not only on first open.
        AppUtils.logFirebaseScreen(getActivity(),getContext(),this.getClass().getSimpleName());
    }
    public void onViewCreated(View v,Bundle savedInstanceState){
        super.onViewCreated(v, savedInstanceState);

        // Runs after onCreateView has returned the inflated view, so the top layout can be found
        // and observed.
        calculateTopLayoutSize(v);

    }
    //for check if this data is already saved from this user?
    private void checkSavedRecipe(){

            // A new single-thread executor per call; shutdown lets the queued task finish, after
            // which the thread ends.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // Bound to the main looper so the icon is updated on the UI thread after the database
            // read.
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(() -> {
                isSavedRecipe();
                handler.post(() -> {
                    handleSavedRecipe();
                });
            });
            executor.shutdown();

    }
    /**
     * Runs on the main thread after isSavedRecipe. Own recipes always get the delete icon; other
     * recipes get a filled or outlined bookmark depending on isSaved.
     */
    private void handleSavedRecipe(){

        Log.d(TAG,"Check SavedRecipe:"+isSaved+",my:"+myRecipe);

        if(myRecipe){
            save_iv.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_delete_forever_black_24dp));
        }else {

            if (isSaved) {
                save_iv.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_bookmark_black_24dp));
            } else {
                save_iv.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_bookmark_border_black_24dp));
            }
        }

    }
    /**
     * Runs on the worker thread. It looks for a local row that is a saved copy of this Firestore
     * recipe, stores the first match's _id in saved_id, and then sets checkStatus so the save
     * button starts acting.
     */
    private void isSavedRecipe(){
      //check if we have save this recipe_owner(same firebase id) from this user_id?

        String sql = "select _id,type from recipe where firebase_id='" + recipe.getRecipeId() + "'" +
                " and type='saved'" ;

        Cursor cursor = dbHelper.select(sql);

        Log.d(TAG,"sql="+sql+","+cursor.getCount());

        if (cursor.getCount() >= 1) {
            if (cursor.moveToFirst()) {
                // _id is read as an int and widened to long to match the insert return type.
                saved_id = (long) cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                isSaved = true;
            } else {
                isSaved = false;
            }
        }else{
            isSaved = false;
        }
        // Set whether or not a match was found, so the save click is enabled in both cases.
        checkStatus="done";

        cursor.close();


    }


}
