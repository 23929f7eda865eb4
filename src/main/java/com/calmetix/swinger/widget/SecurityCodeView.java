/*
 * Collects a four-step code from four direction keys, shows it as masked slots with a blinking
 * cursor, and hands it to a listener when OK is pressed. Each key handler changes the inner
 * CodeBox, then calls showBtnStatus to switch which keys take taps and showInputView to redraw the
 * slots, and finally notifies KeyCodeListener. A Timer started in init blinks the cursor under the
 * next empty slot. It reads the CodeBox count from its own thread and posts each view change to
 * the main thread. The Timer runs until destroy cancels it.
 */
package com.calmetix.swinger.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmetix.swinger.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class SecurityCodeView extends LinearLayout {

    private Context context;

    @ViewInject ( R.id.iv_code1 )
    ImageView codeView1;
    @ViewInject ( R.id.iv_code2 )
    ImageView codeView2;
    @ViewInject ( R.id.iv_code3 )
    ImageView codeView3;
    @ViewInject ( R.id.iv_code4 )
    ImageView codeView4;
    /**
     * Built in init only after injection has filled the four slot fields; index i is the slot for
     * the (i+1)th entered code, which is how showInputView maps the code count to slots.
     */
    ImageView[] codeViews;
    @ViewInject ( R.id.v_cursor_1 )
    View cursor1;
    @ViewInject ( R.id.v_cursor_2 )
    View cursor2;
    @ViewInject ( R.id.v_cursor_3 )
    View cursor3;
    @ViewInject ( R.id.v_cursor_4 )
    View cursor4;
    /**
     * Parallel to codeViews: cursors[i] sits under slot i and is the one the timer shows when
     * exactly i codes have been entered.
     */
    View[] cursors;

    @ViewInject ( R.id.ll_cursor_up )
    LinearLayout llUp;
    @ViewInject ( R.id.ll_cursor_down )
    LinearLayout llDown;
    @ViewInject ( R.id.ll_cursor_left )
    LinearLayout llLeft;
    @ViewInject ( R.id.ll_cursor_right )
    LinearLayout llRight;
    @ViewInject ( R.id.ll_cursor_del )
    LinearLayout llDel;
    @ViewInject ( R.id.ll_cursor_ok )
    LinearLayout llOk;

    @ViewInject ( R.id.tv_tip )
    TextView tvTip;
    //标题
    @ViewInject ( R.id.tv_tip_1 )
    TextView tvTitle;
    //确定
    @ViewInject ( R.id.tv_ok )
    TextView tvOk;
    //忘记密码
    @ViewInject ( R.id.tv_forget )
    TextView tvForget;

    private Timer cursorTimer;

    /**
     * Blink phase, flipped by the timer thread on each tick: true means the next tick shows the
     * cursor for the current position, false means it hides all cursors.
     */
    private boolean showCursor;

    /**
     * May stay null; every handler checks it before calling.
     */
    private KeyCodeListener keyCodeListener;

    /**
     * Single holder of the entered codes; the key handlers change it on the UI thread while the
     * timer thread reads its count.
     */
    CodeBox codeBox;

    int type;

    String setCodes;

    /**
     * 监听按钮按下事件
     */
    public interface KeyCodeListener {
        /**
         * Key codes passed to onClick; UP to RIGHT use the same numbers as the CodeBox constants,
         * and values carries the code string only for OK, otherwise an empty string.
         */
        int UP = 1;
        int LEFT = 2;
        int DOWN = 3;
        int RIGHT = 4;
        int OK = 5;
        int DEL = 6;
        void onClick ( int code, String values );
    }


    /**
     * Shared by every showInputView subscription: 300 ms after a slot shows its direction image,
     * it receives that ImageView and swaps the image for the masking point, so each entry is
     * visible only briefly.
     */
    private Observer<Object> hideCode = new Observer<Object>() {
        @Override
        public void onSubscribe ( Disposable d ) {

        }

        @Override
        public void onNext ( Object o ) {

            ((ImageView) o).setBackgroundResource ( R.drawable.point );

        }

        @Override
        public void onError ( Throwable e ) {

        }

        @Override
        public void onComplete () {

        }
    };

    public SecurityCodeView ( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes ) {
        super ( context, attrs, defStyleAttr, defStyleRes );
        init ( context );
    }

    public SecurityCodeView ( Context context, AttributeSet attrs, int defStyleAttr ) {
        super ( context, attrs, defStyleAttr );
        init ( context );
    }

    public SecurityCodeView ( Context context, AttributeSet attrs ) {
        super ( context, attrs );
        init ( context );
    }

    /**
     * Order matters: the arrays are built only after inject has filled the fields, and startCursor
     * runs after that because the timer reads cursors.
     */
    private void init ( Context context ) {
        this.context = context;
        showCursor = true;
        codeBox = new CodeBox ();
        View codeView = LayoutInflater.from ( context ).inflate ( R.layout.view_security_code, null );
        x.view ().inject ( this, codeView );
        codeViews = new ImageView[] { codeView1, codeView2, codeView3, codeView4 };
        cursors = new View[] { cursor1, cursor2, cursor3, cursor4 };
        addView ( codeView );
        startCursor ();

        // The code starts empty, so neither OK nor Del has anything to act on until showBtnStatus
        // enables them.
        llOk.setClickable ( false );
        llDel.setClickable ( false );

    }

    public void setKeyCodeListener ( KeyCodeListener keyCodeListener ) {
        this.keyCodeListener = keyCodeListener;
    }

    /**
     * Same flow as the other three direction keys: ignored once four codes are stored; otherwise
     * it hides the cursors at once so the timer shows them again at the new position, appends,
     * refreshes keys and slots, then reports UP with an empty value.
     */
    @Event ( R.id.ll_cursor_up )
    private void onClickUp ( View view ) {
        if (codeBox.isCodeFull ()) {
            return;
        }
        disableCursor ();
        codeBox.add ( CodeBox.UP );
        showBtnStatus ();
        showInputView ( false );
        if (keyCodeListener != null) {
            keyCodeListener.onClick ( KeyCodeListener.UP, "" );
        }
    }

    @Event ( R.id.ll_cursor_down )
    private void onClickDown ( View view ) {
        if (codeBox.isCodeFull ()) {
            return;
        }
        disableCursor ();
        codeBox.add ( CodeBox.DOWN );
        showBtnStatus ();
        showInputView ( false );
        if (keyCodeListener != null) {
            keyCodeListener.onClick ( KeyCodeListener.DOWN, "" );
        }
    }

    /**
     * Not guarded by a count check: on an empty CodeBox delete does nothing and the listener still
     * receives DEL. Passing true makes every remaining slot show the point, with no direction
     * preview.
     */
    @Event ( R.id.ll_cursor_del )
    private void onClickDel ( View view ) {
        disableCursor ();
        codeBox.delete ();
        showBtnStatus ();
        showInputView ( true );
        if (keyCodeListener != null) {
            keyCodeListener.onClick ( KeyCodeListener.DEL, "" );
        }
    }

    @Event ( R.id.ll_cursor_left )
    private void onClickLeft ( View view ) {
        if (codeBox.isCodeFull ()) {
            return;
        }
        disableCursor ();
        codeBox.add ( CodeBox.LEFT );
        showBtnStatus ();
        showInputView ( false );
        if (keyCodeListener != null) {
            keyCodeListener.onClick ( KeyCodeListener.LEFT, "" );
        }
    }

    @Event ( R.id.ll_cursor_right )
    private void onClickRight ( View view ) {
        if (codeBox.isCodeFull ()) {
            return;
        }
        disableCursor ();
        codeBox.add ( CodeBox.RIGHT );
        showBtnStatus ();
        showInputView ( false );
        if (keyCodeListener != null) {
            keyCodeListener.onClick ( KeyCodeListener.RIGHT, "" );
        }
    }

    /**
     * Sends the twelve-character value only when four codes are stored; otherwise the tap does
     * nothing.
     */
    @Event ( R.id.ll_cursor_ok )
    private void onClickOk ( View view ) {
        if (codeBox.isCodeFull ()) {
            if (keyCodeListener != null) {
                keyCodeListener.onClick ( KeyCodeListener.OK, codeBox.getCodeValues () );
            }
        }

    }

    public void showTip ( boolean isShow ) {
        tvTip.setVisibility ( isShow ? VISIBLE : GONE );
    }

    public void setTip ( String tip ) {
        tvTip.setText ( tip );
    }

    public void setTitle ( String title ) {
        tvTitle.setText ( title );
    }

    /**
     * With zero codes, showInputView hides every slot and showBtnStatus disables OK and Del.
     */
    private void deleteAll () {
        disableCursor ();
        codeBox.clear ();
        showBtnStatus ();
        showInputView ( true );
    }


    /**
     * 重置输入
     */
    public void reset () {
        type = 0;
        setCodes = "";
        // Restarting the blink in the shown phase makes the next timer tick show the cursor under
        // the first slot.
        showCursor=true;
        deleteAll ();
    }

    /**
     * 忘记密码
     */
    @Event ( R.id.tv_forget )
    private void onClickTvForget ( View view ) {
        // The popup is created once and reused. context must be an Activity, or this cast throws
        // ClassCastException.
        if (telPop == null) {
            telPop = new TelPop ( this, (Activity) context );
        }
        telPop.show ();
    }

    /**
     * With four codes, OK turns red and clickable while the direction keys stop taking taps; with
     * fewer, OK is grey and unclickable and the direction keys are clickable. Del is clickable
     * whenever at least one code is stored.
     */
    private void showBtnStatus () {
        if (codeBox.isCodeFull ()) {
            tvOk.setTextColor ( 0xffff0000 );
            llOk.setClickable ( true );
            llUp.setClickable ( false );
            llDown.setClickable ( false );
            llLeft.setClickable ( false );
            llRight.setClickable ( false );
        } else {
            tvOk.setTextColor ( 0xffc1c1c1 );
            llOk.setClickable ( false );
            llUp.setClickable ( true );
            llDown.setClickable ( true );
            llLeft.setClickable ( true );
            llRight.setClickable ( true );
        }
        if (codeBox.isCodeEmpty ()) {
            llDel.setClickable ( false );
        } else {
            llDel.setClickable ( true );
        }
    }

    /**
     * Hides the cursor only until the next timer tick that has showCursor true.
     */
    private void disableCursor () {
        for (View view : cursors) {
            view.setVisibility ( GONE );
        }
    }

    /**
     * The Timer fires every 500 ms on its own thread and flips showCursor on every tick, so the
     * cursor is shown for 500 ms and hidden for 500 ms. Views are touched only in onNext, which
     * observeOn moves to the main thread. The timer is created only while cursorTimer is null, and only init
     * calls this method, so the cursor does not restart after destroy.
     */
    private void startCursor () {
        // The Observable only bridges threads: subscribe runs once on an io thread and creates the
        // Timer there, after which every emission comes from the Timer's thread and observeOn
        // moves it to the main thread.
        Observable.create ( new ObservableOnSubscribe<Object> () {
            @Override
            public void subscribe ( final ObservableEmitter<Object> emitter ) throws Exception {
                if (cursorTimer == null) {
                    cursorTimer = new Timer ();
                    cursorTimer.schedule ( new TimerTask () {
                        @Override
                        public void run () {
                            if (showCursor) {
                                // Cursor i is shown only when i equals the count; for example, two
                                // codes show cursor 2 under the third slot. With four codes no
                                // index matches, so every cursor stays hidden.
                                int size = codeBox.getCodeNum ();
                                for (int i = 0; i < cursors.length; i++) {
                                    // Message only carries the slot index in arg1 and the
                                    // visibility in arg2 to the main thread; arg1 of -1 means hide
                                    // all cursors.
                                    Message msg = Message.obtain ();
                                    msg.arg1 = i;
                                    if (i == size) {
                                        msg.arg2 = VISIBLE;
                                        emitter.onNext ( msg );
                                    } else {
                                        msg.arg2 = GONE;
                                        emitter.onNext ( msg );
                                    }
                                }
                            } else {
                                Message msg = Message.obtain ();
                                msg.arg1 = -1;
                                emitter.onNext ( msg );
                            }
                            // Flipped after emitting, so ticks alternate between showing the
                            // cursor at the current position and hiding all of them.
                            showCursor = !showCursor;
                        }
                    }, 0, 500 );
                }
            }
        } ).subscribeOn ( Schedulers.io () )
          .observeOn ( AndroidSchedulers.mainThread () )
          .subscribe ( new Observer<Object> () {
              @Override
              public void onSubscribe ( Disposable d ) {

              }

              @Override
              public void onNext ( Object o ) {
                  Message msg = (Message) o;
                  if (msg.arg1 != -1) {
                      cursors[msg.arg1].setVisibility ( msg.arg2 );
                  } else {
                      for (View view : cursors) {
                          view.setVisibility ( GONE );
                      }
                  }
              }

              @Override
              public void onError ( Throwable e ) {

              }

              @Override
              public void onComplete () {

              }
          } );
    }

    /**
     * Slots below the code count are shown and the rest hidden. After an add, isDel is false: the
     * newest slot shows its direction image and a delayed emission hands it to hideCode, while
     * older slots show the point. After a delete, every shown slot shows the point. Example: with
     * three codes after an add, slots 0 and 1 show points, slot 2 shows its arrow for 300 ms, and
     * slot 3 is hidden.
     */
    private void showInputView ( boolean isDel ) {
        int size = codeBox.getCodeNum ();
        if (size == 0) {
            for (ImageView codeView : codeViews) {
                codeView.setVisibility ( GONE );
            }
        } else {
            for (int i = 0; i < codeViews.length; i++) {

                final ImageView codeView = codeViews[i];
                if (i > size - 1) {
                    codeView.setVisibility ( GONE );
                } else {
                    if (i == size - 1 && !isDel) {
                        codeView.setBackgroundResource ( codeBox.getCodeImgByNum ( i ) );
                        codeView.setVisibility ( VISIBLE );
                        Observable.create ( new ObservableOnSubscribe<Object> () {
                            @Override
                            public void subscribe ( final ObservableEmitter<Object> emitter ) throws Exception {
                                // The 300 ms sleep runs on a new Thread, and observeOn then
                                // delivers the view to hideCode on the main thread.
                                new Thread ( new Runnable () {
                                    @Override
                                    public void run () {

                                        try {
                                            Thread.sleep ( 300 );
                                            emitter.onNext ( codeView );
                                        } catch (InterruptedException e) {
                                            e.printStackTrace ();
                                        }

                                    }
                                } ).start ();
                            }
                        } ).subscribeOn ( Schedulers.io () )
                          .observeOn ( AndroidSchedulers.mainThread () )
                          .subscribe ( hideCode );
                    } else {
                        codeView.setBackgroundResource ( R.drawable.point );
                        codeView.setVisibility ( VISIBLE );
                    }
                }
            }
        }
    }

    public void showForgetView ( boolean isShow ) {
        tvForget.setVisibility ( isShow ? VISIBLE : GONE );
    }

    /**
     * Holds the entered direction codes in input order, at most four, and maps each code to its
     * image resource.
     */
    class CodeBox {
        public static final int UP = 1;
        public static final int LEFT = 2;
        public static final int DOWN = 3;
        public static final int RIGHT = 4;

        private List<Integer> codes = new LinkedList<> ();
        private Map<Integer, Integer> maps = new HashMap<> ();

        CodeBox () {
            maps.put ( UP, R.mipmap.up );
            maps.put ( LEFT, R.mipmap.left );
            maps.put ( DOWN, R.mipmap.down );
            maps.put ( RIGHT, R.mipmap.right );
        }

        public boolean isCodeEmpty () {
            return codes.size () == 0;
        }

        public boolean isCodeFull () {
            // True at four codes, the full length of the code.
            return codes.size () > 3;
        }

        public void delete () {
            if (!isCodeEmpty ()) {
                codes.remove ( codes.size () - 1 );
            }
        }

        /**
         * Adds beyond four are dropped silently.
         */
        public void add ( int code ) {
            if (!isCodeFull ()) {
                codes.add ( code );
            }
        }

        public int getCodeNum () {
            return codes.size ();
        }

        public int getCodeImgByCode ( int code ) {
            // The map result is unboxed, so a code other than the four constants throws
            // NullPointerException.
            return maps.get ( code );
        }

        public int getCodeImgByNum ( int num ) {
            // Returns 0 for an index past the last stored code instead of looking it up.
            return codes.size () - 1 < num ? 0 : maps.get ( codes.get ( num ) );
        }

        /**
         * 4个按键码各自前补0，末尾再补0000
         */
        public String getCodeValues () {
            // Needs four stored codes, because LinkedList.get throws IndexOutOfBoundsException
            // otherwise. Example: UP, RIGHT, DOWN, LEFT gives 01 04 03 02 and then 00 00, so the
            // result is 010403020000.
            StringBuilder sb = new StringBuilder ();
            sb.append ( 0 + String.valueOf ( codes.get ( 0 ) ) )
              .append ( 0 + String.valueOf ( codes.get ( 1 ) ) )
              .append ( 0 + String.valueOf ( codes.get ( 2 ) ) )
              .append ( 0 + String.valueOf ( codes.get ( 3 ) ) )
              .append ( 0 + String.valueOf ( 0 ) ).append ( 0 + String.valueOf ( 0 ) );
            return sb.toString ();
        }

        public void clear () {
            codes.clear ();
        }
    }

    /**
     * Disables every key and greys OK whatever the count; reset restores the count-based states
     * through showBtnStatus.
     */
    public void lockKeyBoard () {
        llOk.setClickable ( false );
        tvOk.setTextColor ( 0xffc1c1c1 );
        llRight.setClickable ( false );
        llLeft.setClickable ( false );
        llDel.setClickable ( false );
        llUp.setClickable ( false );
        llDown.setClickable ( false );
    }

    /**
     * Enables every key, including OK and Del, whatever the count; the handlers' own checks still
     * ignore OK before four codes and direction keys after four.
     */
    public void unLockKeyBoard () {
        llOk.setClickable ( true );
        tvOk.setTextColor ( 0xffff0000 );
        llRight.setClickable ( true );
        llLeft.setClickable ( true );
        llDel.setClickable ( true );
        llUp.setClickable ( true );
        llDown.setClickable ( true );
    }

    /**
     * Same precondition as getCodeValues: four codes must be stored.
     */
    public String getValues () {
        return codeBox.getCodeValues ();
    }

    TelPop telPop;


    /**
     * Stops the Timer thread so it no longer posts cursor updates, and clears the field.
     */
    public void destroy () {
        if(cursorTimer!=null){
            cursorTimer.cancel ();
            cursorTimer=null;
        }
    }
}
