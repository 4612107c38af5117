/*
 * Shows a list of foods in a dialog, in one of four modes chosen by the type string given to
 * newInstance: saved favorites, the user's own foods, up to ten log rows grouped by food and
 * firebase id, or foods in a chosen calorie band. onCreateView fetches the database helper and
 * shared preferences, then prepareDialog binds the RecyclerView to foodList and runs the loader
 * for the mode. Each loader clears and refills foodList from a SQL cursor, may insert extra rows
 * unless the permission_noads preference is set, and then notifies the adapter. onResume sizes the
 * window from screen ratios, using either a fixed height or wrap content according to setHeight.
 * The openAddLogDialog methods hand a chosen food to AddLogDialog; the first of them checks the
 * reward_all preference and a premium flag before doing so.
 */
package com.norrino.CalTrackerApp;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrino.CalTrackerApp.adapter.FoodSearchAdapter;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.Food;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

public class SearchFavoriteDialog extends DialogFragment {
    private RecyclerView recyclerView;
    private FoodSearchAdapter mAdapter;
    private DatabaseHelper dbHelper;
    private SharedPreferences prefs ;
    private static final String TAG = "SearchFavoriteDialog";
    /**
     * Mode string read in prepareDialog: "favorite", "own", "history" or "kcal". Any other
     * non-null value matches no case, so nothing loads and setHeight stays false. It is set only
     * by newInstance as a plain field, not in the fragment's arguments Bundle, so an instance
     * built another way starts with null and falls back to "favorite". It is also passed on to
     * AddLogDialog.
     */
    private String food_type;
    /**
     * Pixel width and height computed by calculateDialogSize on every onResume; both stay 0 until
     * the first resume.
     */
    private int dialogWidth;
    private int dialogHeight;
    /**
     * Chooses the window size on resume: true gives the fixed dialogHeight, false wraps the
     * content. The list modes set it while building the view. The kcal mode leaves it false until
     * a calorie card is tapped, so the dialog first wraps around the card picker.
     */
    private boolean setHeight = false;
    /**
     * The single list the adapter is built with. Loaders clear and refill it in place rather than
     * assigning a new list, then call notifyDataSetChanged.
     */
    private final List<Food> foodList = new ArrayList<>();

    /**
     * Stores the mode on a new instance; a null type is allowed and is handled as "favorite" in
     * prepareDialog.
     */
    public static SearchFavoriteDialog newInstance(String type){
        SearchFavoriteDialog dialog = new SearchFavoriteDialog();
        dialog.food_type = type;
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_search_favorite, container, false);
        // Both must be set before prepareDialog runs, because its loaders query dbHelper and read
        // prefs. prefs is the private preferences file named after the app's package name.
        dbHelper = DatabaseHelper.getInstance(getContext());
        prefs = getContext().getSharedPreferences(
                getContext().getPackageName(),Context.MODE_PRIVATE);
        prepareDialog(v);

        Log.d(TAG, "onCreateView SearchFavorite");
        return v;
    }

    private void prepareDialog(View dialogView) {
        recyclerView = dialogView.findViewById(R.id.recycler_view);

        // The adapter receives foodList itself together with a reference to this dialog.
        mAdapter = new FoodSearchAdapter(foodList,getContext(),SearchFavoriteDialog.this);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // This first divider is the one the empty-result branches of getFavoriteFood and
        // getHistoryFood remove with removeItemDecorationAt(0). That call needs at least one
        // decoration to be present.
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(mAdapter);

        TextView titleText = dialogView.findViewById(R.id.title_text);
        // Only the favorite, own and history branches load data here and set setHeight. The kcal
        // branch shows the calorie cards and waits for a tap. The favorite branch leaves
        // title_text unchanged.
        if(food_type != null) {
            switch (food_type) {
                case "favorite": {
                    getFavoriteFood(food_type);
                    setHeight = true;

                    break;
                }
                case "own": {
                    mAdapter.setByOwn();
                    // getFavoriteFood treats any type other than "favorite" as own foods, so
                    // passing "own" selects rows with food_type 'own'.
                    getFavoriteFood(food_type);
                    setHeight = true;
                    titleText.setText("รายการอาหารส่วนตัว");
                    titleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_book_24px, 0, 0, 0);
                    handleAddOwnFood(dialogView);

                    break;
                }
                case "history": {
                    mAdapter.setByHistory();
                    getHistoryFood();
                    setHeight = true;
                    titleText.setText("รายการล่าสุด");
                    titleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_schedule_black_24dp, 0, 0, 0);

                    break;
                }
                case "kcal": {
                    mAdapter.setByKcal();
                    View view = dialogView.findViewById(R.id.kcal_search);
                    view.setVisibility(View.VISIBLE);
                    initialKcalSearch(dialogView);

                    titleText.setText("กดเลือกแคลอรี่ต้องการ");
                    titleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_kcal_24dp, 0, 0, 0);
                    break;
                }
            }
        } else {
            Log.d(TAG, "food type = null");
            food_type = "favorite";
            getFavoriteFood(food_type);
            setHeight = true;
        }

        dialogView.findViewById(R.id.close_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // A click on main_frame also dismisses, in addition to close_image and to the outside
        // touch enabled in onCreateDialog.
        dialogView.findViewById(R.id.main_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "click main frame:");
                dismiss();
            }
        });


    }

    /**
     * Wires six cards to inclusive calorie bands: 0-100, 101-200, 201-300, 301-400, 401-500 and
     * 501-99999. Because both bounds are inclusive, a food of exactly 100 kcal appears under the
     * first card and one of 101 under the second. Each tap replaces the whole list.
     */
    private void initialKcalSearch(View dialogView) {
        MaterialCardView card100 = dialogView.findViewById(R.id.card_100);
        MaterialCardView card200 = dialogView.findViewById(R.id.card_200);
        MaterialCardView card300 = dialogView.findViewById(R.id.card_300);
        MaterialCardView card400 = dialogView.findViewById(R.id.card_400);
        MaterialCardView card500 = dialogView.findViewById(R.id.card_500);
        MaterialCardView card600 = dialogView.findViewById(R.id.card_600);

       card100.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               getFoodByKcal(0, 100);
           }
       });
        card200.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFoodByKcal(101, 200);
            }
        });
        card300.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFoodByKcal(201, 300);
            }
        });
        card400.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFoodByKcal(301, 400);
            }
        });
        card500.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFoodByKcal(401, 500);
            }
        });
        card600.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFoodByKcal(501, 99999);
            }
        });
    }

    /**
     * Reveals the add area and its separator line, and is called only in "own" mode. Tapping
     * own_text_button dismisses this dialog before showing CreateFoodDialog on the parent fragment
     * manager.
     */
    private void handleAddOwnFood(View dialogView) {
        View view = dialogView.findViewById(R.id.addOwnArea);
        view.setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.ownLine).setVisibility(View.VISIBLE);

        dialogView.findViewById(R.id.own_text_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                //show create food dialog
                openCreateFoodDialog();
            }
        });
    }

    private void openCreateFoodDialog() {
        CreateFoodDialog dialog = CreateFoodDialog.newInstance();
        dialog.show(getParentFragmentManager(), "createFoodDialog");
    }

    /**
     * Loads rows from the favorite table: "favorite" selects food_type 'fav', and every other
     * value selects 'own'. All rows in one result share a food_type, so the ordering reduces to
     * _id, highest first.
     */
    public void getFavoriteFood(String typeDb){
        recyclerView.setVisibility(View.VISIBLE);
        String sql = "";
        if(typeDb.equals("favorite")){
            sql = "select * from favorite where food_type = 'fav' order by food_type,_id DESC";
        } else {
            sql = "select * from favorite where food_type = 'own' order by food_type,_id DESC";
        }

        Log.d(TAG, "sql="+sql);

        // Column indexes are looked up once before the loop, except food_id, which is looked up on
        // each row. getColumnIndexOrThrow throws IllegalArgumentException if a named column is
        // missing.
        Cursor cursor = dbHelper.select(sql);
        int colFoodId = cursor.getColumnIndexOrThrow("_id");
        int colFoodDesc = cursor.getColumnIndexOrThrow("food_desc");
        int colFoodCal = cursor.getColumnIndexOrThrow("food_cal");
        int colFoodUnit = cursor.getColumnIndexOrThrow("food_unit");
        int colFoodImg1 = cursor.getColumnIndexOrThrow("food_img1");
        int colFoodImg2 = cursor.getColumnIndexOrThrow("food_img2");
        int colFoodDesc2 = cursor.getColumnIndexOrThrow("food_desc2");
        int colFoodSubType = cursor.getColumnIndexOrThrow("food_subtype");
        int colFoodType = cursor.getColumnIndexOrThrow("food_type");

        Log.d(TAG, "count="+cursor.getCount());
        // With no rows, the list becomes a single entry carrying the Thai message text and
        // 99999999 as its last argument, and the first divider decoration is removed.
        if(cursor.getCount()<1){
            foodList.clear();
            Food food = new Food("99999999","ไม่พบข้อมูล"
                    ,"","","","", "","" , "",99999999);
            foodList.add(food);
            recyclerView.removeItemDecorationAt(0);

        } else {
            foodList.clear();
            int i = 0;
            if (cursor.moveToFirst()) {
                // Each non-empty load adds another DividerItemDecoration on top of the one set in
                // prepareDialog.
                recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
                do {
                    Log.d(TAG, "food i"+i+","+cursor.getString(colFoodDesc)+","+cursor.getString(colFoodUnit)+","+cursor.getString(colFoodCal));
                    Food food = new Food(cursor.getString(colFoodId), cursor.getString(colFoodDesc)
                            , cursor.getString(colFoodCal), cursor.getString(colFoodUnit), cursor.getString(colFoodImg1), cursor.getString(colFoodImg2),
                            cursor.getString(colFoodDesc2), cursor.getString(colFoodSubType), cursor.getString(colFoodType),
                            cursor.getInt(cursor.getColumnIndexOrThrow("food_id")));
                    i++;
                    foodList.add(food);

                    // Unless permission_noads is set, a copy of the row just added is appended
                    // with food_id 55555555. i counts those extra entries too. The first one
                    // follows the 11th food (i=11 becomes 12), and later ones follow every 10
                    // further foods (i=22, 33, ...).
                    if (!prefs.getBoolean("permission_noads", false)) {
                        // i was incremented just above, so i != 0 always holds here. The inserted
                        // copy repeats every field of the food except the last constructor
                        // argument.
                        if (i != 0 && i % AppParameters.AD_POSITION == 0) {
                            Log.d(TAG, "add ads row " + i);
                            foodList.add(new Food(food.getFid(), food.getFdesc(), food.getFcal(), food.getFunit(), food.getFimg1(),
                                    food.getFimg2(), food.getFdesc2(), food.getFsub(), food.getFtype(), 55555555));
                            i++;
                        }
                    } else{
                        Log.d(TAG, "not add ads row");
                    }
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        // notifyDataSetChanged rebinds every row, since the list may have changed size and content
        // entirely.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * History mode reads up to ten rows from log, grouped by food_id and firebase_id and ordered
     * by _id descending. LIMIT applies in SQL, so at most ten foods are read, but inserted extra
     * rows can make the list longer than ten.
     */
    public void getHistoryFood(){
        recyclerView.setVisibility(View.VISIBLE);

        Log.d(TAG,"getHistoryFood");
        String sql_history = "select * from log group by food_id,firebase_id order by _id DESC LIMIT 10";
        Log.d(TAG, "history sql="+sql_history);
        Cursor cursor_log = dbHelper.select(sql_history);

        Log.d(TAG, "count="+cursor_log.getCount());
        if(cursor_log.getCount()<1){
            foodList.clear();
            Food food = new Food("99999999","ไม่พบข้อมูล"
                    ,"","","","", "","" , "",99999999);
            foodList.add(food);
            recyclerView.removeItemDecorationAt(0);

        } else {
            foodList.clear();
            int i=0;
            if (cursor_log.moveToFirst()) {
                recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
                do {
                    // History entries have empty image, desc2 and subtype fields and the type
                    // "his". food_id and firebase_id are filled through setters, because this
                    // constructor takes neither. Columns are looked up by name on every row.
                    Food food = new Food(cursor_log.getString(cursor_log.getColumnIndexOrThrow("_id")), cursor_log.getString(cursor_log.getColumnIndexOrThrow("food_desc"))
                            , cursor_log.getString(cursor_log.getColumnIndexOrThrow("food_cal")), cursor_log.getString(cursor_log.getColumnIndexOrThrow("food_unit")), "",  "",
                            "","" ,"his");
                    i++;
                    food.setFood_id(cursor_log.getInt(cursor_log.getColumnIndexOrThrow("food_id")));
                    food.setFirebase_id(cursor_log.getString(cursor_log.getColumnIndexOrThrow("firebase_id")));
                    foodList.add(food);
                    Log.d(TAG,"food="+cursor_log.getInt(cursor_log.getColumnIndexOrThrow("food_id"))+","+cursor_log.getString(cursor_log.getColumnIndexOrThrow("firebase_id")) +","+ cursor_log.getString(cursor_log.getColumnIndexOrThrow("food_desc")));

                    // Same insertion rule as in getFavoriteFood, applied to the history rows.
                    if (!prefs.getBoolean("permission_noads", false)) {
                        if (i != 0 && i % AppParameters.AD_POSITION == 0) {
                            Log.d(TAG, "add ads row " + i);
                            foodList.add(new Food(food.getFid(), food.getFdesc(), food.getFcal(), food.getFunit(), food.getFimg1(),
                                    food.getFimg2(), food.getFdesc2(), food.getFsub(), food.getFtype(), 55555555));
                            i++;
                        }
                    } else{
                        Log.d(TAG, "not add ads row");
                    }
                } while (cursor_log.moveToNext());
            }
        }
        cursor_log.close();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Loads foods whose food_cal lies within [min, max], ordered by status and then food_cal. The
     * ints are concatenated into the SQL; for example, (101, 200) gives "food_cal >=101 and
     * food_cal <= 200".
     */
    public void getFoodByKcal(int min, int max){
        recyclerView.setVisibility(View.VISIBLE);

        String sql = "select * from food where food_cal >="+min+" and  food_cal <= "+max+" order by status,food_cal";
        Log.d(TAG, "sql="+sql);

        Cursor cursor = dbHelper.select(sql);
        int colFoodId = cursor.getColumnIndexOrThrow("_id");
        int colFoodDesc = cursor.getColumnIndexOrThrow("food_desc");
        int colFoodCal = cursor.getColumnIndexOrThrow("food_cal");
        int colFoodUnit = cursor.getColumnIndexOrThrow("food_unit");
        int colFoodImg1 = cursor.getColumnIndexOrThrow("food_img1");
        int colFoodImg2 = cursor.getColumnIndexOrThrow("food_img2");
        int colFoodDesc2 = cursor.getColumnIndexOrThrow("food_desc2");
        int colFoodSubType = cursor.getColumnIndexOrThrow("food_subtype");
        int colFoodType = cursor.getColumnIndexOrThrow("food_type");
        int colFoodSubType2 = cursor.getColumnIndexOrThrow("food_subtype2");
        int colFoodDesc3 = cursor.getColumnIndexOrThrow("food_desc3");
        int colFoodStatus = cursor.getColumnIndexOrThrow("status");

        Log.d(TAG, "count="+cursor.getCount());
        // Unlike the other two loaders, the empty branch here removes no divider decoration, and
        // the non-empty branch adds none.
        if(cursor.getCount()<1){
            foodList.clear();
            Food food = new Food("99999999","ไม่พบข้อมูล"
                    ,"","","","", "","" , "",99999999);
            foodList.add(food);

        } else {
            foodList.clear();
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    Log.d(TAG, "food kcal: "+i+","+cursor.getString(colFoodId)+","+cursor.getString(colFoodDesc)+","+cursor.getString(colFoodUnit)+","+cursor.getString(colFoodCal));

                    // This twelve-argument constructor also carries subtype2, desc3 and status,
                    // which the other loaders do not read.
                    Food food = new Food(cursor.getString(colFoodId), cursor.getString(colFoodDesc)
                            , cursor.getString(colFoodCal), cursor.getString(colFoodUnit), cursor.getString(colFoodImg1), cursor.getString(colFoodImg2)
                            , cursor.getString(colFoodDesc2), cursor.getString(colFoodSubType), cursor.getString(colFoodType)
                            , cursor.getString(colFoodSubType2), cursor.getString(colFoodDesc3), cursor.getString(colFoodStatus));
                    i++;
                    foodList.add(food);

                    // Unlike the other loaders, no copy is made here. food_id of the same Food is
                    // set to 55555555 and the object is added again, so both list positions hold
                    // one instance with that id.
                    if (!prefs.getBoolean("permission_noads", false)) {
                        if (i != 0 && i % AppParameters.AD_POSITION == 0) {
                            Log.d(TAG, "add ads row " + i);
                            food.setFood_id(55555555);
                            foodList.add(food);
                            i++;
                        }
                    } else{
                        Log.d(TAG, "not add ads row");
                    }
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        mAdapter.notifyDataSetChanged();
        //set height
        setDialogHeight();
        // setDialogHeight above has already applied the fixed size, using the dimensions onResume
        // computed before any card could be tapped. Setting the flag keeps that height when
        // onResume runs again.
        setHeight = true;
    }

    /**
     * Makes the window background transparent so only the inflated layout draws, removes the title
     * bar, and lets a touch outside the window cancel the dialog. requestFeature must run before
     * content is added to the window, which is why it happens here, before the view from
     * onCreateView is attached.
     */
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen to AppUtils under the simple class name "SearchFavoriteDialog".
        AppUtils.logFirebaseScreen(getActivity(),getContext(),getClass().getSimpleName());
        Log.d(TAG, "onResume SearchFavorite");
        // Sizes are recomputed on every resume so they follow the current screen dimensions. They
        // must be ready before either sizing method below reads them.
        calculateDialogSize();

        if (setHeight){
            setDialogHeight();
        } else {
            setDialogWrapContent();
        }
    }

    private void calculateDialogSize(){
        // The cast truncates: a 1080-pixel-wide screen with a ratio of 0.9 would give 972.
        dialogWidth = (int) (AppUtils.getScreenWidth(getContext()) * AppParameters.DIALOG_WIDTH_RATIO);
        dialogHeight = (int) (AppUtils.getScreenHeight(getContext()) * AppParameters.DIALOG_HEIGHT_RATIO);
    }

    private void setDialogWrapContent(){
        // The width is fixed while the height follows the content, so short results such as the
        // single no-data row produce a short dialog.
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        layoutParams.width = dialogWidth;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(layoutParams);
    }

    private void setDialogHeight() {
        Log.d(TAG, "setDialgoHeight");
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        layoutParams.width = dialogWidth;
        layoutParams.height = dialogHeight;
        getDialog().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard using this fragment's root view when the dialog stops.
        AppUtils.hideKeyboardDialog(getView());
    }

    /**
     * Adding a log is allowed only if allowPremium is set for the food or reward_all is set. A
     * reward is used only when reward_all is the sole reason, that is, allowPremium is not set.
     * Every other case opens the upgrade dialog instead of logging.
     */
    public void openAddLogDialog(String foodDesc, String foodCal,String foodUnit, String foodId, boolean allowPremium, String fdesc3){
        boolean isReward = false;
        boolean isRewardAll = prefs.getBoolean("reward_all",false);
        Log.d(TAG, "isReward:"+isRewardAll+","+allowPremium+","+fdesc3);
        // Both paths cast getActivity() to MainActivity, so this method needs that host activity.
        if(isRewardAll || allowPremium) {
            // useReward runs before AddLogDialog is shown, whatever the user then does in that
            // dialog.
            if(isRewardAll && !allowPremium){
                isReward = true;
                ((MainActivity)getActivity()).useReward();
            }
            // This list is dismissed first; food_type and isReward are then passed on to
            // AddLogDialog.
            dismiss();
            AddLogDialog dialog = AddLogDialog.newInstance(false, foodDesc, foodCal, foodUnit, foodId, food_type, isReward);
            dialog.show(getParentFragmentManager(), "addLogDialog");
        } else {
            ((MainActivity)getActivity()).openUpgradePremiumDialog();
        }
    }

    /**
     * Unlike openAddLogDialog, this path has no reward or premium check and does not dismiss this
     * list, so AddLogDialog opens on top of it. It uses the six-argument newInstance, which takes
     * no reward flag.
     */
    public void openAddLogDialogHistory(String foodDesc, String foodCal,String foodUnit, String foodId, String firebaseId){
        FragmentManager fm = getParentFragmentManager();
        String logId;
        // A non-empty firebaseId is passed in the id position in place of foodId. Null or
        // empty falls back to the numeric food id in foodId.
        if(firebaseId !=null && !firebaseId.equals("")) {
            logId = firebaseId;
        }else{
            logId = foodId;
        }
        Log.d(TAG, "add log history:"+foodDesc+","+ logId);

        AddLogDialog dialog = AddLogDialog.newInstance(false,foodDesc, foodCal,foodUnit,logId, food_type);
        // STYLE_NO_TITLE with theme 0 is set before show, so the dialog is created without a title
        // bar.
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dialog.show(fm, "addLogDialog");
    }
}
