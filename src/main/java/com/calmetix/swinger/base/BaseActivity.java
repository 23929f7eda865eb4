/*
 * Base for the app's screens. onCreate registers each screen in a static map keyed by
 * activityName, keeping creation order. It then runs xUtils view injection, calls onInit, and
 * wires the title bar's clicks to overridable hooks. That order means onInit can use injected
 * views, and the title bar is wired only after onInit. finishToActivity and finishAll use the map
 * to close screens, and onDestroy removes an entry only if it still refers to the screen being
 * destroyed.
 */
package com.calmetix.swinger.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calmetix.swinger.R;
import com.calmetix.swinger.widget.TitleBar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public abstract class BaseActivity extends Activity {
    @ViewInject(R.id.title_bar)
    protected TitleBar titleBar;
    /**
     * Shared by all screens and created on the first onCreate. Putting an existing name again
     * replaces the Activity but keeps the key's original position in the order.
     */
    private static LinkedHashMap<String,Activity> activities;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(activities==null){
            activities=new LinkedHashMap<>();
        }
        // Registration happens before injection and onInit, so a subclass's activityName must not
        // depend on anything they set up.
        activities.put(activityName(),this);
        x.view().inject(this);
        onInit();
        // titleBar stays null when injection finds no view with that id, and then no click
        // listeners are wired.
        if(titleBar!=null){
            titleBar.setLeftOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLeftClick(v);
                }
            });
            titleBar.setRightOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRightClick(v);
                }
            });
            // The middle click is wired only for subclasses that override setMidClickListener to
            // return true.
            if(setMidClickListener()){
                titleBar.setMidOnClickListener(new TitleBar.MidOnClickListener() {
                    @Override
                    public void onClick(View view, boolean isOpen) {
                        onMidClick(view, isOpen);
                    }
                });
            }

        }
    }
    protected abstract void onInit();
    protected void openActivity(Class cls){
        Intent intent=new Intent(this,cls);
        startActivity(intent);
    }
    protected void onLeftClick(View view){
        finish();
    }
    protected void onRightClick(View view){

    }
    protected void onMidClick(View v,boolean isOpen){

    }
    /**
     * True from the named screen's onCreate until it is destroyed.
     */
    public boolean isHasActivity(String activityName){
        return activities.containsKey(activityName);
    }
    protected boolean setMidClickListener(){
        return false;
    }
    /**
     * Finishes every screen newer than the named one and leaves the named screen open. Returns
     * false and finishes nothing when the name is not registered.
     */
    public boolean finishToActivity(String activityName){
        boolean isSame=false;
        List<String> keys=new ArrayList<>();
        // Walks a list copy of the entries from the newest backwards, so the map is not changed
        // under the walk.
        ListIterator<Map.Entry<String, Activity>> i = new ArrayList(activities.entrySet()).listIterator(activities.size());
        while (i.hasPrevious()) {
            Map.Entry<String, Activity> entry = i.previous();
            String key=entry.getKey();
            // For example, with A, B, C, D registered, asking for "B" collects D and C, stops at
            // B, and then finishes D and C.
            if(key.equals(activityName)){
                isSame=true;
            }
            if(!isSame){
                keys.add(key);
            }
            if(!isSame){
                continue;
            }else{
                break;
            }
        }
        if(isSame){
            for(String key:keys){
                activities.get(key).finish();
            }
        }
        return isSame;
    }
    /**
     * Finishes every registered screen, including this one. Keys are copied first so the map is
     * not iterated while screens are being finished.
     */
    public void finishAll(){
        List<String> keys=new ArrayList<>();
        for (String key : activities.keySet()) {
            keys.add(key);
        }
        for(String key:keys){
            activities.get(key).finish();
        }

    }
    /**
     * Key in the shared map; subclasses must return a stable name, and two live screens with the
     * same name share one entry.
     */
    protected abstract  String activityName();


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal is by name, and only while the name still stands for this instance.
        if(activities.get(activityName())==this){
            activities.remove(activityName());
        }
    }
}
