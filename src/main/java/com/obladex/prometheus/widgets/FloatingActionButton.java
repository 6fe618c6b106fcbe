/*
 * Round action button that draws its own oval background for each state and can slide off screen
 * vertically. init loads default colours, type and shadow size, lets XML attributes override them,
 * then builds a state list of pressed, disabled and normal ovals. Each colour, type or shadow
 * setter rebuilds that background only when the value changes. On Lollipop and later the shadow
 * comes from elevation, with a ripple and an oval outline. Before Lollipop a shadow image is
 * layered under the oval, the view is measured larger by the shadow on each side, and its margins
 * are reduced once to make up for it. show and hide both go through toggle.
 */
package com.obladex.prometheus.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;

import com.obladex.prometheus.R;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class FloatingActionButton extends ImageButton {

  public static int TYPE_NORMAL = 0;
  public static final int TYPE_MINI = 1;

  private int mColorNormal;
  private int mColorPressed;
  private int mColorDisabled;
  private int mColorRipple;

  private boolean mShadow;
  private int mType;

  private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

  private int mScrollThreshold;
  /**
   * The visibility last requested. It is updated before any deferred move runs, so isVisible
   * reports a pending hide at once.
   */
  private boolean mVisible;
  private static final int TRANSLATE_DURATION_MILLIS = 200;

  /**
   * Guards setMarginsWithoutShadow, so the margins shrink by the shadow only once even though
   * onMeasure runs many times.
   */
  private boolean mMarginsSet;

  /**
   * Shadow width in pixels. It serves as the layer inset, as the fallback elevation on Lollipop,
   * and as the extra size on each side below Lollipop.
   */
  private int mShadowSize;

  public FloatingActionButton(@NonNull final Context context) {
    this(context, null);
  }

  public FloatingActionButton(@NonNull final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public FloatingActionButton(@NonNull final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  /**
   * Builds one state's background. The result is a plain oval, or, below Lollipop with the shadow
   * on, a LayerDrawable with the shadow image underneath and the oval inset by mShadowSize on all
   * four sides so the shadow shows around it.
   */
  @NonNull
  private Drawable createDrawable(final int color) {
    final ShapeDrawable oval = new ShapeDrawable(new OvalShape());
    oval.getPaint().setColor(color);

    if (mShadow && !hasLollipopApi()) {
      final Resources resources = getResources();
      // Type 0 picks the normal shadow image; any other value picks the mini one.
      final Drawable shadowDrawable = resources.getDrawable(mType == 0 ?
        R.drawable.floating_shadow : R.drawable.floating_shadow_mini);
      final Drawable[] drawables = new Drawable[]{shadowDrawable, oval};

      final LayerDrawable layerDrawable = new LayerDrawable(drawables);
      layerDrawable.setLayerInset(1, mShadowSize, mShadowSize, mShadowSize, mShadowSize);

      return layerDrawable;
    }

    return oval;
  }

  private int getColor(@ColorRes final int id) {
    return getResources().getColor(id);
  }

  private int getDimension(@DimenRes final int id) {
    return getResources().getDimensionPixelSize(id);
  }

  private int getMarginBottom() {
    // Stays 0 when the parent's layout params carry no margins.
    int marginBottom = 0;
    final ViewGroup.LayoutParams layoutParams = getLayoutParams();
    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
      marginBottom = ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
    }
    return marginBottom;
  }

  private TypedArray getTypedArray(@NonNull final Context context, @NonNull  final AttributeSet attributeSet,
                                   @NonNull final int[] attr) {
    // With no default style attribute or resource, only the XML attributes and the theme supply
    // values.
    return context.obtainStyledAttributes(attributeSet, attr, 0, 0);
  }

  private boolean hasHoneycombApi() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  }

  private boolean hasJellyBeanApi() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
  }

  private boolean hasLollipopApi() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  /**
   * Order matters here: defaults first, XML overrides second, and the background is built last
   * from the final values.
   */
  private void init(@NonNull final Context context, final AttributeSet attributeSet) {
    mVisible = true;
    mColorNormal = getColor(R.color.material_blue_500);
    mColorPressed = getColor(R.color.material_blue_600);
    mColorRipple = getColor(android.R.color.white);
    mColorDisabled = getColor(android.R.color.darker_gray);
    mType = 0;
    mShadow = true;
    mScrollThreshold = getResources().getDimensionPixelOffset(R.dimen.fab_scroll_threshold);
    mShadowSize = getDimension(R.dimen.fab_shadow_size);

    if (attributeSet != null) {
      initAttributes(context, attributeSet);
    }
    updateBackground();
  }

  private void initAttributes(@NonNull final Context context, @NonNull final AttributeSet attributeSet) {
    final TypedArray attr = getTypedArray(context, attributeSet, R.styleable.FloatingActionButton);
    if (attr != null) {
      try {
        // The colour defaults repeat those from init, and the disabled colour falls back to the
        // value init already set.
        mColorNormal = attr.getColor(R.styleable.FloatingActionButton_fab_colorNormal,
          getColor(R.color.material_blue_500));
        mColorPressed = attr.getColor(R.styleable.FloatingActionButton_fab_colorPressed,
          getColor(R.color.material_blue_600));
        mColorRipple = attr.getColor(R.styleable.FloatingActionButton_fab_colorRipple,
          getColor(android.R.color.white));
        mColorDisabled = attr.getColor(R.styleable.FloatingActionButton_fab_colorDisabled,
          mColorDisabled);
        mShadow = attr.getBoolean(R.styleable.FloatingActionButton_fab_shadow, true);
        mType = attr.getInt(R.styleable.FloatingActionButton_fab_type, 0);
      } finally {
        // Recycled in finally, so the TypedArray is released even if a read throws.
        attr.recycle();
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @SuppressLint("NewApi")
  private void setBackgroundCompat(@NonNull final Drawable drawable) {
    // On Lollipop the state list is wrapped in a ripple. Jelly Bean uses setBackground, and older
    // levels use setBackgroundDrawable.
    if (hasLollipopApi()) {
      if (mShadow) {
        final float elevation;
        // An elevation that is already set is kept; otherwise the shadow size is used. For
        // example, elevation 0 with mShadowSize 6 px gives 6.
        if (getElevation() > 0.0f) {
          elevation = getElevation();
        } else {
          elevation = mShadowSize;
        }
        setElevation(elevation);
      } else {
        setElevation(0.0f);
      }

      // One empty state set makes the ripple colour apply in every state.
      final int[][] states = new int[][]{new int[0]};
      final int[] colors = new int[]{mColorRipple};
      final ColorStateList colorStateList = new ColorStateList(states, colors);
      final RippleDrawable rippleDrawable = new RippleDrawable(colorStateList, drawable, null);

      setOutlineProvider(new ViewOutlineProvider() {
        @Override
        public void getOutline(final View view, @NonNull final Outline outline) {
          // The outline is an oval of the nominal button size. It shapes the elevation shadow and,
          // through setClipToOutline, clips drawing.
          final int size = getDimension(mType == 0 ? R.dimen.fab_size_normal :
            R.dimen.fab_size_mini);
          outline.setOval(0, 0, size, size);
        }
      });
      setClipToOutline(true);
      setBackground(rippleDrawable);
    } else if (hasJellyBeanApi()) {
      setBackground(drawable);
    } else {
      setBackgroundDrawable(drawable);
    }
  }

  private void setMarginsWithoutShadow() {
    if (!mMarginsSet && getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
      final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
      // Pulls each margin in by mShadowSize, so the larger pre-Lollipop view keeps the oval where
      // the layout put it. For example, a 16 px margin with a 6 px shadow becomes 10 px.
      params.setMargins(params.leftMargin - mShadowSize, params.topMargin - mShadowSize,
        params.rightMargin - mShadowSize, params.bottomMargin - mShadowSize);
      requestLayout();
      mMarginsSet = true;
    }
  }

  private void toggle(final boolean visible, final boolean animate, final boolean force) {
    // force makes the move run even when the state is unchanged; only the pre-draw retry passes
    // true.
    if(mVisible != visible || force) {
      mVisible = visible;
      int height = getHeight();
      // Before the first layout the height is 0, so the move waits for the next pre-draw, when the
      // height is known, and then runs again with force set.
      if(height == 0 && !force) {
        final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
          viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
              final ViewTreeObserver currentViewTreeObserver = getViewTreeObserver();
              if (currentViewTreeObserver.isAlive()) {
                // The listener removes itself first, so it fires only once.
                currentViewTreeObserver.removeOnPreDrawListener(this);
              }
              toggle(visible, animate, true);
              // Returning true lets the pending draw go ahead.
              return true;
            }
          });
          return;
        }
      }
      int translationY = 0;
      if (!visible) {
        // The hidden offset is the height plus the bottom margin, so the button moves fully past
        // its bottom margin. For example, 56 px tall with a 16 px margin gives 72.
        translationY = height + getMarginBottom();
      }
      if (animate) {
        ViewPropertyAnimator.animate(this).setInterpolator(mInterpolator)
                .setDuration(TRANSLATE_DURATION_MILLIS)
                .translationY(translationY);
      } else {
        ViewHelper.setTranslationY(this, translationY);
      }

      // Below Honeycomb, clickability follows visibility, so a hidden button stops taking clicks.
      if (!hasHoneycombApi()) {
        setClickable(visible);
      }
    }
  }

  private void updateBackground() {
    final StateListDrawable drawable = new StateListDrawable();
    // States are matched first to last: pressed wins over disabled, and the empty set must come
    // last as the catch-all.
    drawable.addState(new int[] { android.R.attr.state_pressed }, createDrawable(mColorPressed));
    drawable.addState(new int[] { -android.R.attr.state_enabled }, createDrawable(mColorDisabled));
    drawable.addState(new int[] { }, createDrawable(mColorNormal));

    setBackgroundCompat(drawable);
  }

  public int getColorNormal() {
    return mColorNormal;
  }

  public int getColorPressed() {
    return mColorPressed;
  }

  public int getColorRipple() {
    return mColorRipple;
  }

  @TYPE
  public int getType() {
    return mType;
  }

  public boolean hasShadow() {
    return mShadow;
  }

  public void hide() {
    hide(true);
  }

  public void hide(final boolean animate) {
    toggle(false, animate, false);
  }

  public boolean isVisible() {
    return mVisible;
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The incoming measure specs are overridden: the view is always square at the type's size,
    // plus the shadow on both sides below Lollipop. For example, 56 + 2 × 6 = 68 px.
    int dimension = getDimension(mType == 0 ? R.dimen.fab_size_normal : R.dimen.fab_size_mini);
    if (mShadow && !hasLollipopApi()) {
      dimension += mShadowSize * 2;
      setMarginsWithoutShadow();
    }
    setMeasuredDimension(dimension, dimension);
  }

  public void setColorNormal(final int color) {
    if (color != mColorNormal) {
      mColorNormal = color;
      updateBackground();
    }
  }

  public void setColorNormalResId(@ColorRes final int colorResId) {
    setColorNormal(getColor(colorResId));
  }

  public void setColorPressed(final int color) {
    if (color != mColorPressed) {
      mColorPressed = color;
      updateBackground();
    }
  }

  public void setColorPressedResId(@ColorRes final int colorResId) {
    setColorPressed(getColor(colorResId));
  }

  public void setColorRipple(final int color) {
    if (color != mColorRipple) {
      mColorRipple = color;
      updateBackground();
    }
  }

  public void setColorRippleResId(@ColorRes final int colorResId) {
    setColorRipple(getColor(colorResId));
  }

  public void setShadow(final boolean shadow) {
    if (shadow != mShadow) {
      mShadow = shadow;
      updateBackground();
    }
  }

  public void setType(@TYPE final int type) {
    if (type != mType) {
      mType = type;
      updateBackground();
    }
  }

  /**
   * Only takes effect at the next background rebuild or measure; it does not rebuild anything by
   * itself.
   */
  public void setmShadowSize(int size) {
    mShadowSize = size;
  }

  public void show() {
    show(true);
  }

  public void show(boolean animate) {
    toggle(true, animate, false);
  }

  /**
   * Allowed values for the type are 0 (normal) and TYPE_MINI.
   */
  @IntDef({0, TYPE_MINI})
  public @interface TYPE {}
}
