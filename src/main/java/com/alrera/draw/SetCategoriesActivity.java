/*
 * Shows categories as chips so the caller can choose the categories for a post, or, in preview
 * mode, pick a single category. The category list, and for an existing post its current categories
 * unless they were passed in, are fetched on a background thread. The chips are then built on the
 * UI thread, sorted by name, with each preset category checked. Typing in the search field hides
 * chips that do not match. Where allowed, an add chip lets the user create up to 3 custom
 * categories with id -55. The checked categories go back as a parcelable list under "categories".
 */
package com.alrera.draw;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.alrera.draw.ui.ProfileChipView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SetCategoriesActivity extends AppCompatActivity{

    int postID;
    String userID;
    String postUserID;//of the creator of the post
    ChipGroup categoriesGroup;
    Chip addChip;
    boolean previewOnly;


    /**
     * Used to tint the add chip's icon so it contrasts with the theme chosen in onCreate.
     */
    int itemColor=Color.BLACK;
    /**
     * Mirrors the search field's focus; while it is true, showOrHideDeselectButton leaves the
     * deselect button as it is.
     */
    boolean searchFocused=false;

    final int REQUEST_ADD_NEW_CATEGORY=3892;

    ArrayList<Category> categories;
    ArrayList<Category> setCategories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is chosen before super.onCreate and setContentView so that the views are
        // inflated with it.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark_mode",false)){
            setTheme(R.style.AppBaseThemeDark);
            itemColor=Color.WHITE;
            AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES);
        }
        else{
            setTheme(R.style.AppBaseTheme);
            itemColor=Color.BLACK;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_categories);

        ActionMenuView menuView=findViewById(R.id.deselect);

        // The MenuBuilder callback makes a tap on any item in this menu, including the single
        // "deselect" item, run deselectClicked.
        MenuBuilder menu=(MenuBuilder)menuView.getMenu();
        menu.add(R.string.deselect);
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                deselectClicked(null);
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {

            }
        });
        categoriesGroup=findViewById(R.id.categoriesGroup);
        categories=new ArrayList<>();

        userID=getIntent().getStringExtra("uid");
        // A missing "pid" reads as -1.
        postID=getIntent().getIntExtra("pid",-1);
        postUserID=getIntent().getStringExtra("puid");
        previewOnly=getIntent().getBooleanExtra("preview",false);
        Bundle extras = getIntent().getExtras();


        // Outside preview a post id is required; without one the screen closes at once, and the
        // return skips the rest of the setup.
        if(!previewOnly&&postID==-1){
            finish();//stop activity
            return;
        }

        if(previewOnly){
            findViewById(R.id.set_cats_btn).setVisibility(View.GONE);
            findViewById(R.id.set_cats_title).setVisibility(View.GONE);
        }
        else {
            // Categories preset by the caller are read only outside preview. In preview this stays
            // null and is later replaced by an empty list.
            setCategories = extras.getParcelableArrayList("categories");
        }


        if(categories==null){
            categories=new ArrayList<>();
        }


        if (categories.size() > 0) {//fill existing categories

            addCategoriesToMenu();//custom categories added here too

        } else {//get categories

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        categories = NetTools.getCategories(SetCategoriesActivity.this);
                        // For an existing post outside preview, its current categories are fetched
                        // only if the caller did not pass any.
                        if(postID != SharedVars.POST_ID_NEW&&!previewOnly) {
                            if(setCategories==null) {
                                setCategories = NetTools.getCategoriesForPost(SetCategoriesActivity.this, postID);
                            }
                            //else use given categories
                        }
                        // An empty list stands in for null so that addCategoryChipToGroup can loop
                        // over it in every case.
                        if(setCategories==null){
                            setCategories=new ArrayList<>();
                        }
                        SetCategoriesActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addCategoriesToMenu();
                                showOrHideDeselectButton();
                            }
                        });


                    } catch (Exception e) {
                        e.printStackTrace();
                        finish();
                    }


                }
            }).start();

        }

        SearchView catSearch = findViewById(R.id.cat_search);
        catSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The deselect button is updated on every focus change: hidden state is left alone
                // while searching, and it is set again once focus leaves.
                searchFocused=hasFocus;
                showOrHideDeselectButton();

            }
        });
        catSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The chips are filtered on every keystroke. Returning false lets SearchView carry
                // on with its default handling.
                filter(newText);
                return false;
            }
        });

    }

    /**
     * When the search field has focus, nothing changes. Otherwise the button is shown if at least
     * one chip is checked and hidden if none are.
     */
    private void showOrHideDeselectButton() {
        //show only if any chip is checked and search is unfocused
        if(!searchFocused){
            if(categoriesGroup.getCheckedChipIds().size()>0){
                findViewById(R.id.deselect).setVisibility(View.VISIBLE);
            }
            else{
                findViewById(R.id.deselect).setVisibility(View.GONE);
            }
        }
    }

    /**
     * The match is a case-insensitive substring test. For example, "ART" matches a chip named
     * "Street Art". An empty query matches every chip and shows them all.
     */
    public void filter(String text){


        for(int i = 0; i < categoriesGroup.getChildCount(); i++) {
            // The add chip is skipped, so filtering never hides it.
            if(categoriesGroup.getChildAt(i)!=addChip) {

                if (((Chip) categoriesGroup.getChildAt(i)).getText().toString().toLowerCase().contains(text.toLowerCase())) {

                    categoriesGroup.getChildAt(i).setVisibility(View.VISIBLE);
                } else {
                    categoriesGroup.getChildAt(i).setVisibility(View.GONE);
                }
            }
        }



    }



    /**
     * Rebuilds the whole chip group. Any chip state that was not recorded in setCategories is lost
     * on a rebuild.
     */
    public void addCategoriesToMenu(){

        categoriesGroup.removeAllViews();

        if(categories!=null){


            // String.compareTo is case-sensitive, so every name starting with an upper-case letter
            // sorts before any name starting with a lower-case one.
            Collections.sort(categories, new Comparator<Category>() {
                public int compare(Category obj1, Category obj2) {
                    // ## Ascending order
                    return obj1.getName().compareTo(obj2.getName());
                }
            });

            for(Category cat:categories){

                addCategoryChipToGroup(cat);
            }
        }

        Log.d("ddd","PID:"+postID);
        // The add chip is offered only for a new post, for a post owned by the current user
        // outside preview, or to an admin. Because of short-circuit evaluation, postUserID is
        // compared only when the screen is not in preview.
        if(postID==SharedVars.POST_ID_NEW||
                (!previewOnly&&postUserID.equals(userID))||
                Properties.isAdmin(userID)){

            int padding = Tools.numtodp(25,this);


            // The add chip is created once and reused on later rebuilds. removeAllViews detaches
            // it, so it has to be added again below.
            if(!previewOnly&&addChip==null) {
                addChip = new Chip(SetCategoriesActivity.this);
                addChip.setTextStartPadding(0);
                addChip.setTextEndPadding(0);
                addChip.setChipEndPadding(Tools.numtodp(4,SetCategoriesActivity.this));
                addChip.setChipStartPadding(Tools.numtodp(4,SetCategoriesActivity.this));
                addChip.setIconStartPadding(0);
                addChip.setIconEndPadding(0);
                Drawable addIcon = getResources().getDrawable(R.drawable.ic_content_add_large);
                addIcon.setColorFilter(itemColor,PorterDuff.Mode.MULTIPLY);
                addChip.setChipIcon(addIcon);
            }
            if(!previewOnly) {
                categoriesGroup.addView(addChip);

                addChip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The limit of 3 counts the categories that carry the custom id -55.
                        if (getNumCustomCategories() < 3) {

                            final TextInputEditText et = new TextInputEditText(SetCategoriesActivity.this);
                            // Limits the name to 20 characters on a single line.
                            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                            et.setMaxLines(1);
                            et.setPadding(padding, padding, padding, padding);
                            et.setGravity(Gravity.CENTER);
                            AlertDialog.Builder ad = new AlertDialog.Builder(SetCategoriesActivity.this)
                                    .setTitle("Add custom category").setView(et)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(et.getWindowToken(), 0);

                                            // Runs of whitespace collapse to one space and the
                                            // ends are trimmed before the name is capitalized. For
                                            // example, "  street   art " becomes "street art"
                                            // before Tools.capitalizeString runs.
                                            String catName = Tools.capitalizeString(et.getText().toString().replaceAll("\\s+", " ").trim());//capitalized string

                                            Log.d("onclick", "editext value is: " + catName);

                                            // The cleaned name is tested, so input of only spaces
                                            // adds nothing.
                                            if (catName.length() > 0) {
                                                boolean error = false;
                                                // Duplicates are checked case-insensitively against
                                                // every category, fetched or custom. A duplicate
                                                // name is dropped without any message.
                                                for (Category cat : categories) {
                                                    if (cat.getName().toLowerCase().equals(catName.toLowerCase())) {
                                                        error = true;
                                                        break;
                                                    }
                                                }
                                                if (!error) {
                                                    // The new category also goes into setCategories, so
                                                    // addCategoryChipToGroup finds a match on both id
                                                    // and name and builds its chip already checked.
                                                    Category newCat = new Category(-55, catName);
                                                    newCat.setNew(true);
                                                    categories.add(newCat);
                                                    setCategories.add(newCat);
                                                    addCategoryChipToGroup(newCat);
                                                }
                                            }

                                        }
                                    }).setNegativeButton("Cancel", null);
                            ad.create().show();
                        } else {
                            Toast.makeText(SetCategoriesActivity.this, "Sorry, you can only add 3 custom categories", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }

        }

    }

    /**
     * Counts categories that carry the id given in the add dialog, -55.
     */
    private int getNumCustomCategories() {
        int num=0;
        for(Category category:categories){
            if(category.id==-55){
                num++;
            }
        }
        return num;
    }

    private void addCategoryChipToGroup(Category cat) {
        // The Category is stored as the chip's tag; sendResult and the preview click read it back
        // from there.
        Chip chip=new ProfileChipView(SetCategoriesActivity.this);
        chip.setText(cat.getName());
        chip.setTag(cat);
        chip.setCheckable(!previewOnly);

        // In preview, chips cannot be checked. A tap returns that category's id under "cid" with
        // SharedVars.RESULT_CODE_OK and closes the screen.
        if(previewOnly){
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent result = new Intent();
                    result.putExtra("cid", ((Category) v.getTag()).id);
                    setResult(SharedVars.RESULT_CODE_OK, result);
                    finish();
                }
            });
        }
        else {//we are not just previewing, working as normal

            // A chip is checked only when both id and name match. Every custom category shares id
            // -55, so the id alone would check all of them.
            for (Category setCat : setCategories) {
                if (cat.id == setCat.id && cat.name.equals(setCat.name)) {
                    chip.setChecked(true);
                }
            }
        }

        // This replaces the group's listener each time a chip is added; every copy does the same
        // thing, so only the last one is kept.
        categoriesGroup.setOnCheckedStateChangeListener(new ChipGroup.OnCheckedStateChangeListener() {
            @Override
            public void onCheckedChanged(@NonNull ChipGroup group, @NonNull List<Integer> checkedIds) {
                showOrHideDeselectButton();
            }
        });

        categoriesGroup.addView(chip);

        if(addChip!=null){//remove then add again so it stays last
            categoriesGroup.removeView(addChip);
            categoriesGroup.addView(addChip);
        }

    }

    public void assignButtonClicked(View view){
        sendResult();
    }
    /**
     * Each checked chip id is mapped back to its Category through the tag, in the order
     * getCheckedChipIds returns them.
     */
    public void sendResult(){

        ArrayList<Category> selectedCategories=new ArrayList<>();
        List<Integer> catIDs = categoriesGroup.getCheckedChipIds();
        for(int id:catIDs){
            Category category=(Category)categoriesGroup.findViewById(id).getTag();

            selectedCategories.add(category);

        }

        Intent result=new Intent();
        Bundle bundle=new Bundle();
        bundle.putParcelableArrayList("categories",selectedCategories);
        result.putExtras(bundle);

        setResult(Activity.RESULT_OK,result);
        finish();

    }

    public void deselectClicked(View v){
        // Chips hidden by the filter are shown again, because the search query is cleared below.
        for (int i = 0; i < categoriesGroup.getChildCount(); i++) {

            // The add chip is skipped, so it is neither unchecked nor shown again.
            if(categoriesGroup.getChildAt(i)!=addChip) {
                ((Chip) categoriesGroup.getChildAt(i)).setChecked(false);
                categoriesGroup.getChildAt(i).setVisibility(View.VISIBLE);
                Log.d("dd","deselected");
            }
        }
        // This runs before the search field loses focus. If the field was focused, the focus
        // listener updates the button again once clearFocus runs.
        showOrHideDeselectButton();
        ((SearchView) findViewById(R.id.cat_search)).setQuery(null,false);
        ((SearchView) findViewById(R.id.cat_search)).setIconified(true);
        findViewById(R.id.cat_search).clearFocus();
    }

}
