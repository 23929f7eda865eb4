/*
 * Builds a title bar configured from XML attributes. init inflates title_bar_1 and applies the
 * background, the title text and an optional arrow. It then fills an optional left image and a
 * right slot that holds text, an image or nothing, and adds the result to this layout. The setters
 * attach click listeners to the left, right and centre areas later. A tap on the centre toggles
 * isMidOpen and swaps the arrow icon before calling MidOnClickListener, while setMidOpen changes
 * the same state without calling it.
 */
package com.calmetix.swinger.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmetix.swinger.R;
import com.calmetix.swinger.utils.Util;

//中间部分点击事件的返回类型boolean变量isOpen
public class TitleBar extends RelativeLayout{

	TextView tvTitle;
	ImageView arrowImg;

	/**
	 * Assigned only when a left image attribute is set; otherwise it stays null and
	 * setLeftOnClickListener does nothing.
	 */
	LinearLayout llLeft;
	LinearLayout llCenter;
	LinearLayout llRight;

	/**
	 * Open state of the centre area; it decides which arrow icon is shown.
	 */
	boolean isMidOpen=false;

	@RequiresApi ( api = 21 )
	public TitleBar ( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes ) {
		super ( context, attrs, defStyleAttr, defStyleRes );
		init ( context, attrs );
	}

	public TitleBar ( Context context, AttributeSet attrs, int defStyleAttr ) {
		super ( context, attrs, defStyleAttr );
		init ( context, attrs );
	}

	public TitleBar ( Context context, AttributeSet attrs ) {
		super ( context, attrs );
		init ( context, attrs );
	}

	private void init( Context context, AttributeSet attrs ){
		TypedArray a = context.obtainStyledAttributes ( attrs, R.styleable.TitleBar);

		LayoutInflater mInflater = LayoutInflater.from ( context );
		View titleBar = mInflater.inflate ( R.layout.title_bar_1,null);

		String title;
		// Defaults to opaque white when background_color is absent.
		int background=a.getColor ( R.styleable.TitleBar_background_color,0xffffffff );
		titleBar.setBackgroundColor ( background );

		llCenter = titleBar.findViewById ( R.id.ll_center );
		title = a.getString ( R.styleable.TitleBar_title );
		tvTitle = titleBar.findViewById ( R.id.tv_title );
		// When the attribute gives no text, the same attribute is read as a string resource id;
		// with neither, the title is set to an empty string.
		if(title==null || title.isEmpty ()){
			int strId=a.getResourceId ( R.styleable.TitleBar_title,0 );
			if(strId!=0){
				title = getResources ().getString ( strId );
			}

		}
		tvTitle.setText ( title==null?"":title );

		boolean isShowArrow=a.getBoolean ( R.styleable.TitleBar_is_show_arrow ,false);
		int isArrow=isShowArrow ? View.VISIBLE:View.GONE;
		arrowImg = titleBar.findViewById ( R.id.iv_arrow );
		arrowImg.setVisibility ( isArrow );

		// 左边布局部分
		int leftImgId=a.getResourceId ( R.styleable.TitleBar_left_img,0 );
		if(leftImgId!=0){

			// Width and height default to 0 px, so both dimension attributes are needed for the
			// image to take up space.
			int width=a.getDimensionPixelSize ( R.styleable.TitleBar_left_img_width ,0);
			int height=a.getDimensionPixelSize ( R.styleable.TitleBar_left_img_height ,0);

			ImageView leftImg=new ImageView ( context );
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,height);
			leftImg.setLayoutParams ( params );
			leftImg.setBackgroundResource ( leftImgId );
			llLeft = titleBar.findViewById ( R.id.ll_left );
			llLeft.addView ( leftImg );
		}
		// 右边布局部分，根据rightLayoutType选择图片或文字
		int rightLayoutType=a.getInt ( R.styleable.TitleBar_right_layout_type,0 );

		llRight = titleBar.findViewById ( R.id.ll_right );
		// Type 1 puts a text view in a right slot sized to its content, and type 2 puts an image
		// in a 35 dp square slot. Any other value, including the default 0, leaves the slot as
		// inflated with nothing added.
		if(rightLayoutType==1){

			//设置LinearLayout高宽
			ViewGroup.LayoutParams l_params = llRight.getLayoutParams();
			l_params.width = LayoutParams.WRAP_CONTENT;
			l_params.height = LayoutParams.WRAP_CONTENT;
			llRight.setLayoutParams ( l_params );

			String rightText = a.getString ( R.styleable.TitleBar_title_bar_right_text );
			if(rightText==null || rightText.isEmpty ()){
				int strId=a.getResourceId ( R.styleable.TitleBar_title_bar_right_text,0 );
				if(strId!=0){
					rightText = getResources ().getString ( strId );
				}
			}

			int rightTextColor=a.getColor ( R.styleable.TitleBar_title_bar_right_text_color,0xffffffff );
			// getDimension returns pixels and the default is 10 px, so setTextSize uses
			// COMPLEX_UNIT_PX to apply it without scaling it again.
			float rightTextSize=a.getDimension ( R.styleable.TitleBar_title_bar_right_text_size,10 );

			TextView tvRight=new TextView ( context );
			tvRight.setTextSize ( TypedValue.COMPLEX_UNIT_PX,rightTextSize );
			tvRight.setTextColor ( rightTextColor );
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			tvRight.setLayoutParams ( params );
			tvRight.setText ( rightText==null?"":rightText );
			llRight.addView ( tvRight );

		}else if(rightLayoutType==2){
			//设置LinearLayout高宽
			ViewGroup.LayoutParams l_params = llRight.getLayoutParams();
			l_params.width = Util.dp2px ( context,35 );
			l_params.height = Util.dp2px ( context,35 );
			llRight.setLayoutParams ( l_params );

			int rightImgId=a.getResourceId ( R.styleable.TitleBar_right_img,0 );
			if(rightImgId!=0){
				int width=a.getDimensionPixelSize ( R.styleable.TitleBar_right_img_width ,0);
				int height=a.getDimensionPixelSize ( R.styleable.TitleBar_right_img_height ,0);

				ImageView rightUsersImg=new ImageView ( context );
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,height);
				rightUsersImg.setLayoutParams ( params );

				rightUsersImg.setBackgroundResource ( rightImgId );
				llRight.addView ( rightUsersImg );
			}
		}
		// Recycled after the last attribute read; a must not be read after this.
		a.recycle ();
		addView (titleBar);


	}
	//点击接口事件
	public void setLeftOnClickListener( View.OnClickListener leftOnClickListener){
        if(llLeft!=null){
            llLeft.setBackgroundResource ( R.drawable.btn_style_title_bar );
            llLeft.setOnClickListener ( leftOnClickListener );
        }
		
	}
	//点击接口事件
	public void setRightOnClickListener( View.OnClickListener rightOnClickListener){
		if(llRight!=null){
			llRight.setBackgroundResource ( R.drawable.btn_style_title_bar );
			llRight.setOnClickListener ( rightOnClickListener );
		}
	}

	//点击接口事件
	public void setMidOnClickListener( final MidOnClickListener midOnClickListener){
		if(llCenter!=null){
			// The toggle and icon swap happen before the listener is called, so isOpen is already
			// the new state.
			llCenter.setOnClickListener ( new OnClickListener () {
				@Override
				public void onClick(View v) {
					isMidOpen=! isMidOpen;
					arrowImg.setBackgroundResource ( isMidOpen? R.mipmap.arrow_open : R.mipmap.arrow_close);
					midOnClickListener.onClick ( v,isMidOpen );
				}
			} );
		}
	}

	public interface MidOnClickListener{
		void onClick(View v,boolean isOpen);
	}


	/**
	 * Changes the state and icon without calling the mid listener.
	 */
	public  void setMidOpen(boolean isOpen){
		isMidOpen=isOpen;
		arrowImg.setBackgroundResource ( isOpen? R.mipmap.arrow_open : R.mipmap.arrow_close);
	}

	public  void performClickMid(){
		if(llCenter!=null){
			// Runs the same toggle and listener as a real tap, if setMidOnClickListener has been
			// called.
			llCenter.performClick ();
		}
	}

	public void hideRight(){
		if(llRight!=null){
			// INVISIBLE hides the slot but keeps its layout space.
			llRight.setVisibility ( View.INVISIBLE );
		}
	}

	public void setTitle(String title){
		tvTitle.setText ( title );
	}
}
