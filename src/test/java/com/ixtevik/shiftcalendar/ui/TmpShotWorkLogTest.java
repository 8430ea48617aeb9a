package com.ixtevik.shiftcalendar.ui;

import static org.robolectric.Shadows.shadowOf;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.data.AppDatabase;
import com.ixtevik.shiftcalendar.data.ShiftPlan;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TmpShotWorkLogTest {
    @Test public void shots() throws Exception {
        PersianDate today = PersianDate.todayTehran();
        ShiftPlan plan = new ShiftPlan(); plan.company="x"; plan.team="a"; plan.pattern="D,E,N,O"; plan.anchorJdn=today.toJdn();
        AppDatabase db = AppDatabase.get(RuntimeEnvironment.getApplication()); db.activatePlan(db.savePlan(plan));
        CardexActivity page = Robolectric.buildActivity(CardexActivity.class).setup().get();
        for (int mode : new int[]{2, 4}) {
            CardexEditor.show(page, today, null, mode);
            shadowOf(Looper.getMainLooper()).idle();
            if (mode == 2) ((android.widget.CheckBox)find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())).setChecked(false);
            shadowOf(Looper.getMainLooper()).idle();
            draw(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "/tmp/editor" + mode + ".png");
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        Intent i = new Intent(page, WorkNoteActivity.class).putExtra("date", today.toString());
        WorkNoteActivity note = Robolectric.buildActivity(WorkNoteActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        draw(note.getWindow().getDecorView(), "/tmp/note.png");
    }
    static View find(View v){ java.util.List<android.widget.CheckBox> l=new java.util.ArrayList<>(); collect(v,l); return l.get(1);}
    static void collect(View v, java.util.List<android.widget.CheckBox> l){ if(v instanceof android.widget.CheckBox) l.add((android.widget.CheckBox)v); if(v instanceof android.view.ViewGroup) for(int k=0;k<((android.view.ViewGroup)v).getChildCount();k++) collect(((android.view.ViewGroup)v).getChildAt(k),l);}
    static void draw(View v, String path) throws Exception {
        Bitmap b = Bitmap.createBitmap(Math.max(1,v.getWidth()), Math.max(1,v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(path)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
