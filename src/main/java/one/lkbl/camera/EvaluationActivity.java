/*
 * Shows one photo, finds faces or whole people in it, and presents each face's score and a couple
 * score over a blurred, darkened copy of the image. onResume calls handleIncomingImage and then
 * rebuildScreen, which takes a new image from SharedState or rebuilds from the fields restored in
 * onCreate. A new image is blurred, searched by DetectFacesTask, revealed around each face and
 * then handed to a ScoreThread kept in SharedState. onFacesEvaluated takes the resulting scores,
 * stores them and animates the ScoreLabels. ObjectAnimator drives blurIntensity and
 * faceAnimationProgress through their setters, and each setter re-renders the bitmaps shown in the
 * foreground and background image views.
 */
package one.lkbl.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fields such as progressWheel, loadImageLabel, mode, premiumUnlocked, analytics and drawerLayout
 * are not declared in this class and come from its superclass chain. initViews must run in
 * onCreate before any of them is used.
 */
public class EvaluationActivity extends PhotoActivity
{
	/**
	 * Codes for messageHandler, sent from the detection worker thread so that the warning icon is
	 * changed on the handler's thread.
	 */
	private static final int SHOW_WARNING_MESSAGE = 0;
	private static final int HIDE_WARNING_MESSAGE = 1;

	private View topView;

	private ImageView imageView;
	private ImageView backgroundImageView;
	private TextView noFacesTextView;
	/**
	 * Full-resolution image, scored and shared as is. scaledBitmap is its display-sized copy, and
	 * every foreground bitmap below has the scaled size.
	 */
	private Bitmap sourceBitmap;
	private Bitmap scaledBitmap;
	/**
	 * Scaled image after blur and darkening, or scaledBitmap itself while blurIntensity is at most
	 * 0.1.
	 */
	private Bitmap blurredBitmap;
	/**
	 * The bitmap actually set on imageView. Either blurredBitmap, or a new composite with sharp
	 * holes over the faces.
	 */
	private Bitmap displayBitmap;
	/**
	 * Background image: blurredSourceBitmap multiplied by shadeIntensity, or the same object when
	 * shadeIntensity is 0.
	 */
	private Bitmap shadedBitmap;
	/**
	 * Cached blur of the full source for the background. Built lazily by updateShadedImage.
	 */
	private Bitmap blurredSourceBitmap;
	/**
	 * At most two strokes, taken from the front of the detector's sorted list. Null until
	 * detection has run for the current image, and empty when nothing was found.
	 */
	private Stroke[] faces;
	/**
	 * Built from copies of the first two strokes once two faces are scored. Shown as a single
	 * combined score when coupleSeparated is false.
	 */
	private ItemPair couple;
	/**
	 * The second label of the separated view, either topRightScoreLabel or bottomLeftScoreLabel.
	 * Null in the single-face and combined views, so callers check it before use.
	 */
	private ScoreLabel coupleScoreLabel;
	private ScoreLabel centerScoreLabel;
	private ScoreLabel topRightScoreLabel;
	private ScoreLabel bottomLeftScoreLabel;
	private TextView perfectMatchTextView;
	private View sideButtons;
	private CircleDrawableLabel shareButton;
	private CircleDrawableLabel switchButton;
	private View warningIcon;

	private RateAppPrompt rateAppPrompt;

	TranslateAnimation sideButtonsSlideIn;
	TranslateAnimation sideButtonsSlideOut;
	TranslateAnimation switchSlideIn;
	TranslateAnimation switchSlideOut;
	ScaleAnimation warningScaleIn;

	/**
	 * Animated between 0 and 6. updateBlurredImage treats any value at or below 0.1 as no blur.
	 */
	private float blurIntensity = 0.0F;
	private float shadeIntensity = 0.0F;
	/**
	 * Runs from 0 to 1 during the face reveal. Any value above 0 makes drawFaceRevealBitmap cut
	 * holes over the faces.
	 */
	private float faceAnimationProgress = 0.0F;
	/**
	 * Factor from source coordinates to scaledBitmap coordinates, never above 1. Face centres and
	 * sizes from the detector are multiplied by it before drawing.
	 */
	private float imageScale = 1.0F;
	/**
	 * Set by detection when two faces were found without premium. Consumed by the delayed runnable
	 * in onFacesEvaluated, which then shows the premium dialog instead of the rate prompt.
	 */
	private boolean coupleWarningPending = false;
	/**
	 * True while two individual labels are shown, false while the couple's combined score is
	 * shown.
	 */
	private boolean coupleSeparated = true;
	/**
	 * True from detectFacesAsync until onDetectionFinished. rebuildScreen checks it so a resume
	 * during detection does not start a second task.
	 */
	private boolean detecting = false;
	/**
	 * Stops the couple score from being stored again each time the view is switched.
	 */
	private boolean coupleSaved = false;
	private String bitmapHash;

	/**
	 * While a label is zoomed, this consumes every touch on the top view, and the release un-zooms
	 * the label. onScoreLabelClicked toggles the zoom state. Returning true on ACTION_DOWN is what
	 * makes Android deliver the later ACTION_UP. Returning false when nothing is zoomed lets
	 * touches pass through normally.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view,
							   MotionEvent motionEvent)
		{
			ScoreLabel zoomed = findZoomedLabel();

			if (zoomed == null)
			{
				return false;
			}
			else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
			{
				onScoreLabelClicked(zoomed);
			}

			return true;
		}
	};

	/**
	 * Built during field initialisation on the main thread, so the callback runs there. This lets
	 * the worker thread in DetectFacesTask show or hide the warning icon without touching views
	 * itself.
	 */
	private Handler messageHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			if (msg.what == SHOW_WARNING_MESSAGE)
			{
				warningIcon.setVisibility(View.VISIBLE);

				return true;
			}
			else if (msg.what == HIDE_WARNING_MESSAGE)
			{
				warningIcon.setVisibility(View.GONE);

				return true;
			}
			else
			{
				return false;
			}
		}
	});

	/**
	 * Composites the reveal frame for the current faceAnimationProgress. A mask copy of
	 * blurredBitmap is brightened by screen-blended circles that grow with progress. Holes are
	 * then cleared over each face, and the mask is drawn on top of the sharp scaledBitmap, so the
	 * sharp image shows through the holes. Full-body results skip the reveal and show the plain
	 * blurred image.
	 */
	private void drawFaceRevealBitmap()
	{
		if (faceAnimationProgress > 0.0F && !isFirstFaceFullBody())
		{
			float dst;

			displayBitmap = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), scaledBitmap.getConfig());

			Bitmap maskBitmap = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), scaledBitmap.getConfig());
			Canvas canvas = new Canvas(maskBitmap);
			Paint paint = new Paint();

			canvas.drawBitmap(blurredBitmap, 0.0F, 0.0F, paint);

			// Circle radius grows up to the scaled image's diagonal. For an 800×600 image at
			// progress 0.5, the diagonal is 1000 and dst is 500.
			dst = (float) Math.sqrt(scaledBitmap.getWidth() * scaledBitmap.getWidth() + scaledBitmap.getHeight() * scaledBitmap.getHeight());
			dst *= faceAnimationProgress;

			// The brightening fades as the reveal ends: progress 0.2 gives 0.12 per channel, and
			// progress 1 gives black, which leaves the image unchanged under SCREEN.
			float colorCoef = (1.0F - faceAnimationProgress) * 0.15F;
			int color = SharedState.rgbColor(colorCoef, colorCoef, colorCoef);

			// Brighten a growing circle around each face
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
			paint.setColor(color);

			for (Stroke face : faces)
			{
				if (!face.isFullBody())
				{
					PointF pt = PointMath.scalePoint(face.getCenter(), imageScale);

					canvas.drawCircle(pt.x, pt.y, dst, paint);
				}
			}

			// Cut holes over the faces so the sharp image shows through
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			paint.setColor(Color.WHITE);

			for (Stroke face : faces)
			{
				if (!face.isFullBody())
				{
					PointF pt = PointMath.scalePoint(face.getCenter(), imageScale);
					// Hole radius is 0.8 of the larger face side in scaled pixels, and it grows
					// with dst until it reaches that size. A 200×240 face at imageScale 0.5 gets r
					// = 96. With dst 250, t = 1, so the hole has full size and a 9.6 px feathered
					// edge.
					float faceScale = 0.8F * imageScale;
					float r = faceScale * Math.max(face.getWidth(), face.getHeight());

					float t = Math.min(1.0F, dst / r);
					r *= t;

					// The feathered, anti-aliased edge is applied only once a hole has reached its
					// full size.
					if (t == 1.0F)
					{
						paint.setAntiAlias(true);

						float kernel = 0.1F * r;
						paint.setMaskFilter(new BlurMaskFilter(kernel, BlurMaskFilter.Blur.NORMAL));
					}

					canvas.drawCircle(pt.x, pt.y, r, paint);
				}
			}

			Canvas canvas2 = new Canvas(displayBitmap);
			Paint paint2 = new Paint(Paint.FILTER_BITMAP_FLAG);

			canvas2.drawBitmap(scaledBitmap, 0.0F, 0.0F, paint2);
			// The mask is drawn over the sharp image, so only the cleared holes reveal it. This
			// depends on the mask config having an alpha channel.
			canvas2.drawBitmap(maskBitmap, 0.0F, 0.0F, paint2);
		}
		else
		{
			displayBitmap = blurredBitmap;
		}
	}

	/**
	 * Fits the source inside 75% of the window and only ever shrinks it. A 4000×3000 image on a
	 * 1080×1920 window is wider in ratio (1.33 > 0.56), so scale = 1080/4000 × 0.75 = 0.2025 and
	 * the result is 810×608. Upscaled results are rejected, with imageScale reset to 1.
	 */
	private void computeScaledBitmap()
	{
		int windowWidth = getResources().getDisplayMetrics().widthPixels;
		int windowHeight = getResources().getDisplayMetrics().heightPixels;
		float sizeRatio = (float) windowWidth / (float) windowHeight;
		float imageRatio = (float) sourceBitmap.getWidth() / (float) sourceBitmap.getHeight();

		if (imageRatio > sizeRatio)
		{
			imageScale = (float) windowWidth / (float) sourceBitmap.getWidth();
		}
		else
		{
			imageScale = (float) windowHeight / (float) sourceBitmap.getHeight();
		}

		imageScale *= 0.75F;

		if (imageScale < 1.0F)
		{
			int iw = Math.round((float) sourceBitmap.getWidth() * imageScale);
			int ih = Math.round((float) sourceBitmap.getHeight() * imageScale);

			scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, iw, ih, true);
		}
		else
		{
			imageScale = 1.0F;
			scaledBitmap = sourceBitmap;
		}

		// The blur and reveal bitmaps are reset to the unblurred image here. Callers must apply
		// setBlurIntensity and setFaceAnimationProgress again afterwards, in that order.
		blurredBitmap = scaledBitmap;
		displayBitmap = blurredBitmap;
	}

	/**
	 * Sizes labels, buttons, icon and text as fractions of the screen diagonal, so they scale
	 * across devices. On 1080×1920 the diagonal is about 2203. That gives 341 px labels with
	 * margins of -68, 209 px buttons, an 88 px icon and 77 px text with a shadow radius of about
	 * 2.6.
	 */
	private void layoutScoreViews()
	{
		int windowWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		int windowHeight = getApplicationContext().getResources().getDisplayMetrics().heightPixels;

		float windowDiagonal = (float) Math.sqrt(windowWidth * windowWidth + windowHeight * windowHeight);
		float cornerLabelSizeCoef = 0.155F;
		int cornerLabelSize = Math.round(windowDiagonal * cornerLabelSizeCoef);
		float marginCoef = 0.2F;
		// The negative margin, a fifth of the label size, lets each corner label overhang the
		// edges it is aligned to.
		int margin = -Math.round((float) cornerLabelSize * marginCoef);

		RelativeLayout.LayoutParams layoutParams;

		layoutParams = (RelativeLayout.LayoutParams) centerScoreLabel.getLayoutParams();
		layoutParams.width = cornerLabelSize;
		layoutParams.height = cornerLabelSize;
		layoutParams.rightMargin = margin;
		layoutParams.bottomMargin = margin;

		layoutParams = (RelativeLayout.LayoutParams) topRightScoreLabel.getLayoutParams();
		layoutParams.width = cornerLabelSize;
		layoutParams.height = cornerLabelSize;
		layoutParams.rightMargin = margin;
		layoutParams.topMargin = margin;

		layoutParams = (RelativeLayout.LayoutParams) bottomLeftScoreLabel.getLayoutParams();
		layoutParams.width = cornerLabelSize;
		layoutParams.height = cornerLabelSize;
		layoutParams.leftMargin = margin;
		layoutParams.bottomMargin = margin;

		centerScoreLabel.requestLayout();
		topRightScoreLabel.requestLayout();
		bottomLeftScoreLabel.requestLayout();

		float buttonSizeCoef = 0.095F;
		int buttonSize = Math.round(windowDiagonal * buttonSizeCoef);

		loadImageLabel.getLayoutParams().width = buttonSize;
		loadImageLabel.getLayoutParams().height = buttonSize;
		shareButton.getLayoutParams().width = buttonSize;
		shareButton.getLayoutParams().height = buttonSize;
		switchButton.getLayoutParams().width = buttonSize;
		switchButton.getLayoutParams().height = buttonSize;

		loadImageLabel.requestLayout();
		shareButton.requestLayout();
		switchButton.requestLayout();

		float warningIconSizeCoef = 0.04F;
		int warningIconSize = Math.round(windowDiagonal * warningIconSizeCoef);

		warningIcon.getLayoutParams().width = warningIconSize;
		warningIcon.getLayoutParams().height = warningIconSize;

		warningIcon.requestLayout();

		float textSizeCoef = 0.035F;
		float textSize = windowDiagonal * textSizeCoef;

		noFacesTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		noFacesTextView.setShadowLayer(textSize / 6.0F / 5.0F, 0.0F, 0.0F, Color.BLACK);
		perfectMatchTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		perfectMatchTextView.setShadowLayer(textSize / 6.0F / 5.0F, 0.0F, 0.0F, Color.BLACK);
	}

	private void updateShadedImage()
	{
		// The blurred background is built once per source image; rebuildScreen clears it when a new
		// image arrives.
		if (blurredSourceBitmap == null)
		{
			int windowWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
			int windowHeight = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
			float sizeRatio = (float) windowWidth / (float) windowHeight;
			float imageRatio = (float) sourceBitmap.getWidth() / (float) sourceBitmap.getHeight();
			// Uses a cover fit: when the image is relatively wider than the window, the height
			// factor is used instead, so the background fills the screen. A 4000×3000 image on
			// 1080×1920 gives 1920/3000 = 0.64.
			float scale = (float) windowWidth / (float) sourceBitmap.getWidth();

			if (sizeRatio / imageRatio < 1.0F)
			{
				scale = (float) windowHeight / (float) sourceBitmap.getHeight();
			}

			blurredSourceBitmap = BitmapBlurHelper.blur(this, sourceBitmap, 5.0F, 0.01F * scale);
		}

		if (shadeIntensity != 0.0F)
		{
			// A separate bitmap is allocated when shadedBitmap still aliases the cached blur, so
			// the darkening pass never draws into the bitmap it reads from.
			if (shadedBitmap == null || shadedBitmap == blurredSourceBitmap)
			{
				shadedBitmap = Bitmap.createBitmap(blurredSourceBitmap.getWidth(), blurredSourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			}

			int color = SharedState.rgbColor(shadeIntensity, shadeIntensity, shadeIntensity);
			Canvas canvas = new Canvas(shadedBitmap);
			Paint paint = new Paint();

			// LightingColorFilter with a grey multiplier scales each RGB channel by
			// shadeIntensity. At 0.8 a channel value of 200 becomes 160.
			paint.setColorFilter(new LightingColorFilter(color, 0));
			canvas.drawBitmap(blurredSourceBitmap, 0.0F, 0.0F, paint);
		}
		else
		{
			shadedBitmap = blurredSourceBitmap;
		}

		backgroundImageView.setImageBitmap(shadedBitmap);
	}

	/**
	 * Blurs the image first and starts detection only when the blur animation ends, so the spinner
	 * appears over an already blurred picture.
	 */
	private void detectFacesAsync()
	{
		detecting = true;
		animateBlur(true, new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animator)
			{
				progressWheel.setVisibility(View.VISIBLE);
				progressWheel.startSpinning();

				DetectFacesTask task = new DetectFacesTask();
				task.execute();
			}
		});
	}

	/**
	 * With no faces, only the message is shown. Full-body results go straight to scoring. Face
	 * results first play the reveal, whose end listener starts scoring.
	 */
	private void showFacesResult()
	{
		showNoFacesMessage();

		if (faces.length > 0)
		{
			if (isFirstFaceFullBody())
			{
				startScoreTask();
			}
			else
			{
				animateFaceProgress(true);
			}
		}
	}

	/**
	 * In full-body mode the spinner is still running from detection, so it is only started here if
	 * hidden.
	 */
	private void startScoreTask()
	{
		if (progressWheel.getVisibility() != View.VISIBLE)
		{
			progressWheel.setVisibility(View.VISIBLE);
			progressWheel.startSpinning();
		}

		// Parallel arrays: index i of each holds the start and end point of faces[i]. Detection
		// drops strokes missing either point, so no entry is null.
		PointF[] startPoints = new PointF[faces.length];
		PointF[] endPoints = new PointF[faces.length];

		for (int i = 0; i < faces.length; ++i)
		{
			startPoints[i] = faces[i].getStartPoint();
			endPoints[i] = faces[i].getEndPoint();
		}

		// Kept in SharedState so it outlives a recreated activity; rebuildScreen reattaches it with
		// setActivity.
		SharedState.scoreTask = new ScoreThread(this, sourceBitmap, startPoints, endPoints, isFirstFaceFullBody());
		SharedState.scoreTask.start();
	}

	private void showNoFacesMessage()
	{
		if (faces.length == 0)
		{
			CharSequence text;

			if (mode == Mode.FACE)
			{
				text = getResources().getText(R.string.no_faces_found);
			}
			else
			{
				text = getResources().getText(R.string.no_people_found);
			}

			final String message = text.toString();

			// If the spinner is running, the message waits for its stop animation to complete, so
			// text and spinner never overlap.
			if (progressWheel.getVisibility() == View.VISIBLE)
			{
				progressWheel.setCompletionListener(new ProgressWheel.OnSpinCompleteListener()
				{
					@Override
					public void onComplete()
					{
						noFacesTextView.setText(message);
						noFacesTextView.setVisibility(View.VISIBLE);

						loadImageLabel.setVisibility(View.VISIBLE);
					}
				});
				progressWheel.requestStop();
			}
			else
			{
				noFacesTextView.setText(message);
				noFacesTextView.setVisibility(View.VISIBLE);

				loadImageLabel.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Toggles between the two separate scores and the combined couple score. The first switch out
	 * of the separated view stores the couple once. A returned rank of 0 shows a best-couple toast
	 * 800 ms later. coupleSeparated is flipped before the centre label slides out, so the end
	 * listener rebuilds labels and icon for the new view.
	 */
	private void onSwitchClicked()
	{
		perfectMatchTextView.setVisibility(View.INVISIBLE);

		if (coupleSeparated)
		{
			coupleScoreLabel.slideOut(null);

			if (!coupleSaved)
			{
				coupleSaved = true;

				boolean best = storeCoupleScore(couple, sourceBitmap, bitmapHash) == 0;

				if (best)
				{
					Handler handler = new Handler();

					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							int duration = Toast.LENGTH_LONG;
							CharSequence text = getResources().getText(R.string.best_couple_score);

							Toast toast = Toast.makeText(getApplicationContext(), text, duration);
							toast.show();
						}
					}, 800L);
				}
			}
		}

		coupleSeparated = !coupleSeparated;

		centerScoreLabel.slideOut(new AnimationEndListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				animateCouple(true, false, coupleSeparated);
				updateSwitchIcon();
			}
		});
	}

	/**
	 * Renders the score image and writes it as PNG into cache/images. It is shared through a
	 * FileProvider URI with authority packageName + ".fileprovider". The chooser is built from
	 * explicit intents for every resolving activity outside this package: the first one becomes
	 * the chooser's main intent and the rest go in as EXTRA_INITIAL_INTENTS. Any IOException or
	 * null URI ends in an error toast.
	 */
	private void shareImage()
	{
		Bitmap shareBitmap = ScoreImageRenderer.renderScoreImage(this, sourceBitmap, faces, couple, coupleSeparated);
		boolean error = false;

		try
		{
			File cachePath = new File(getCacheDir(), "images");
			cachePath.mkdirs();

			String name = ScoreImageRenderer.createFileName(true);
			File newFile = new File(cachePath, name);
			FileOutputStream stream = new FileOutputStream(newFile);

			shareBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.close();

			String packageName = getPackageName();
			Uri contentUri = FileProvider.getUriForFile(this, packageName + ".fileprovider", newFile);
			Intent intent = createShareIntent(contentUri);

			if (contentUri != null)
			{
				List<Intent> targetIntents = new ArrayList<>();
				PackageManager packageManager = getPackageManager();
				List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

				if (!resolveInfos.isEmpty())
				{
					// Offer every share target except this app itself
					for (ResolveInfo resInfo : resolveInfos)
					{
						if (!resInfo.activityInfo.packageName.equalsIgnoreCase(packageName))
						{
							Intent targeted = createShareIntent(contentUri);

							targeted.setComponent(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
							targetIntents.add(targeted);
						}
					}

					String shareImageText = getResources().getText(R.string.share_image).toString();
					Intent chooser = Intent.createChooser(targetIntents.remove(0), shareImageText);

					chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[targetIntents.size()]));
					startActivity(chooser);
				}
				else
				{
					startActivity(intent);
				}
			}
			else
			{
				Log.e("LKBL", "SharePressed: content uri null");
				error = true;
			}
		}
		catch (IOException e)
		{
			Log.e("LKBL", "SharePressed: " + e.getMessage());
			error = true;
		}

		if (error)
		{
			int duration = Toast.LENGTH_LONG;
			CharSequence text = getResources().getText(R.string.share_image_error).toString();

			Toast toast = Toast.makeText(this, text, duration);
			toast.show();
		}
	}

	/**
	 * Gender colours apply only to face strokes. Full-body strokes and faces reported as neither
	 * female nor male use the primary colour.
	 */
	private int getFaceColor(Stroke item)
	{
		int color;

		if (!item.isFullBody() && item.isFemale())
		{
			color = R.color.colorFemale;
		}
		else if (!item.isFullBody() && item.isMale())
		{
			color = R.color.colorMale;
		}
		else
		{
			color = R.color.colorPrimary;
		}

		return ContextCompat.getColor(this, color);
	}

	private Intent createShareIntent(Uri uri)
	{
		Intent shareIntent = new Intent();

		shareIntent.setAction(Intent.ACTION_SEND);
		// The read grant lets the receiving app open the content URI without its own access to the
		// provider.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.setDataAndType(uri, getContentResolver().getType(uri));
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

		return shareIntent;
	}

	private void onLabelClicked(View view)
	{
		onScoreLabelClicked((ScoreLabel) view);
	}

	/**
	 * Two or more faces take the couple path. Otherwise faces[0] is shown alone, so at least one
	 * face is required here. The buttons appear after 1 ms when isNewImage is set, or after 400 ms
	 * otherwise. Without isNewImage, full-body results also clear the blur, since no reveal did
	 * so.
	 */
	private void updateScoreLabels(boolean animate, boolean isNewImage)
	{
		if (faces.length > 1)
		{
			animateCouple(animate, true, isNewImage);
		}
		else
		{
			centerScoreLabel.setCircleColor(getFaceColor(faces[0]));
			centerScoreLabel.showScore(faces[0], animate, null);

			if (animate)
			{
				Handler handler = new Handler();

				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						loadImageLabel.setVisibility(View.VISIBLE);
						shareButton.setVisibility(View.VISIBLE);
						sideButtons.startAnimation(sideButtonsSlideIn);
					}
				}, isNewImage ? 1L : 400L);
			}
			else
			{
				loadImageLabel.setVisibility(View.VISIBLE);
				shareButton.setVisibility(View.VISIBLE);
			}

			coupleScoreLabel = null;
		}

		if (!isNewImage)
		{
			if (isFirstFaceFullBody())
			{
				if (animate)
				{
					animateBlur(false, null);
				}
				else
				{
					setBlurIntensity(0.0F);
				}
			}
		}
	}

	/**
	 * Chooses labels and items for the current view. In the separated view both faces[0] and
	 * faces[1] must exist, and couple must be non-null in either view. show chooses simultaneous
	 * score animations with a 1 ms delay. Otherwise the two scores play one after the other, and
	 * the delayed step waits 800 ms in the separated view or 400 ms in the combined view.
	 */
	private void animateCouple(boolean animate, boolean initialAnimate, boolean show)
	{
		Annotation mainItem;
		Annotation otherItem;
		ScoreLabel otherLabel;
		boolean perfectMatch;

		if (coupleSeparated)
		{
			boolean otherIsRight;

			// Faces farther apart vertically than horizontally use the top-right label, otherwise
			// the bottom-left one. The lower or right-hand face goes to the centre label. Centres
			// (300,400) and (700,420) differ by 400 in x and 20 in y, so this is a horizontal
			// split: face 1 at x 700 is main and face 0 goes bottom-left.
			boolean verticalSplit = Math.abs(faces[0].getCenter().x - faces[1].getCenter().x) < Math.abs(faces[0].getCenter().y - faces[1].getCenter().y);

			if (verticalSplit)
			{
				otherIsRight = faces[0].getCenter().y > faces[1].getCenter().y;
				otherLabel = topRightScoreLabel;
			}
			else
			{
				otherIsRight = faces[0].getCenter().x > faces[1].getCenter().x;
				otherLabel = bottomLeftScoreLabel;
			}

			coupleScoreLabel = otherLabel;

			int mainIndex = otherIsRight ? 0 : 1;
			int otherIndex = otherIsRight ? 1 : 0;

			mainItem = faces[mainIndex];
			centerScoreLabel.setCircleColor(getFaceColor(faces[mainIndex]));
			otherItem = faces[otherIndex];
			coupleScoreLabel.setCircleColor(getFaceColor(faces[otherIndex]));
		}
		else
		{
			coupleScoreLabel = null;
			mainItem = couple;
			otherItem = null;
			centerScoreLabel.setCircleColor(ContextCompat.getColor(this, R.color.colorPrimary));
		}

		perfectMatch = couple.isPerfectMatch() && !coupleSeparated;

		if (animate)
		{
			int mainDelay = show ? 1 : 400;

			if (coupleSeparated)
			{
				if (show)
				{
					centerScoreLabel.showScore(mainItem, true, null);
					coupleScoreLabel.showScore(otherItem, true, null);
				}
				else
				{
					mainDelay += 400;

					// Show the second score only after the first one finished
					centerScoreLabel.showScore(mainItem, true, new Runnable()
					{
						@Override
						public void run()
						{
							// The centre label stays unclickable until the second score finishes,
							// so a zoom cannot start in the middle of that sequence.
							centerScoreLabel.setClickable(false);
							coupleScoreLabel.showScore(otherItem, true, new Runnable()
							{
								@Override
								public void run()
								{
									centerScoreLabel.setClickable(true);
								}
							});
						}
					});
				}
			}
			else
			{
				centerScoreLabel.showScore(mainItem, true, null);
			}

			if (perfectMatch || initialAnimate)
			{
				Handler handler = new Handler();

				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (perfectMatch)
						{
							perfectMatchTextView.setVisibility(View.VISIBLE);
							perfectMatchTextView.startAnimation(warningScaleIn);
						}

						if (initialAnimate)
						{
							loadImageLabel.setVisibility(View.VISIBLE);
							shareButton.setVisibility(View.VISIBLE);
							switchButton.setVisibility(View.VISIBLE);

							// The side buttons slide in only if no shown label is zoomed. Zooming
							// slides them out, so sliding them in here would put them over the
							// zoomed label.
							if (!centerScoreLabel.getZoomedIn() && (!coupleSeparated || !coupleScoreLabel.getZoomedIn()))
							{
								sideButtons.startAnimation(sideButtonsSlideIn);
								switchButton.startAnimation(switchSlideIn);
							}
						}
					}
				}, mainDelay);
			}
		}
		else
		{
			centerScoreLabel.showScore(mainItem, false, null);

			if (coupleSeparated)
			{
				coupleScoreLabel.showScore(otherItem, false, null);
			}

			if (perfectMatch)
			{
				perfectMatchTextView.setVisibility(View.VISIBLE);
			}

			if (initialAnimate)
			{
				loadImageLabel.setVisibility(View.VISIBLE);
				shareButton.setVisibility(View.VISIBLE);
				switchButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Resets progress to 0 and animates to 1 over 500 ms. With a single target value,
	 * ObjectAnimator reads the start through getFaceAnimationProgress and writes each frame
	 * through setFaceAnimationProgress, so both methods must keep these names. When render is set,
	 * scoring starts at the end.
	 */
	private void animateFaceProgress(boolean render)
	{
		faceAnimationProgress = 0.0F;

		ObjectAnimator animator = ObjectAnimator.ofFloat(this, "faceAnimationProgress", new float[] { 1.0F });

		animator.setDuration(500L);

		if (render)
		{
			animator.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animator)
				{
					startScoreTask();
				}
			});
		}

		animator.start();
	}

	/**
	 * Checks the centre, bottom-left and top-right labels in that order and returns the first one
	 * that is visible and zoomed.
	 */
	private ScoreLabel findZoomedLabel()
	{
		for (ScoreLabel label : new ScoreLabel[] {centerScoreLabel, bottomLeftScoreLabel, topRightScoreLabel})
		{
			if (label.getVisibility() == View.VISIBLE && label.getZoomedIn())
			{
				return label;
			}
		}

		return null;
	}

	/**
	 * Accepts only ACTION_SEND with an image MIME type and a stream URI. The bitmap is loaded by
	 * BitmapLoader while the spinner turns.
	 */
	private void handleIncomingImage()
	{
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		if (Intent.ACTION_SEND.equals(action) && type != null)
		{
			if (type.startsWith("image/"))
			{
				Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

				if (imageUri != null)
				{
					progressWheel.setVisibility(View.VISIBLE);
					progressWheel.startSpinning();

					BitmapLoader loader = new BitmapLoader(true);
					loader.execute(imageUri);
					// Cleared so a later resume does not load the same image again.
					intent.setAction(null);
				}
				else
				{
					Log.e("LKBL", "IntentImageUriNull");
				}
			}
		}
	}

	private boolean hasFaceArray()
	{
		// The other checks below read faces.length, so they need this to be true first.
		return faces != null;
	}

	private boolean hasAnyFaces()
	{
		return faces.length > 0;
	}

	private boolean isFirstFaceFullBody()
	{
		return faces.length > 0 && faces[0].isFullBody();
	}

	private boolean hasScoreTask()
	{
		return SharedState.scoreTask != null;
	}

	/**
	 * Looks only at the first face. Scores are set on all faces in one pass, so the first stands
	 * for the set.
	 */
	private boolean hasFaceScores()
	{
		return faces.length > 0 && faces[0].getScore() != null;
	}

	/**
	 * Blurs the scaled image with radius blurIntensity and darkens it in proportion. At
	 * blurIntensity 6, t = 0.2 and shadeIntensity = 0.8. At 3, shadeIntensity = 0.9. The
	 * shadeIntensity computed here is also what updateShadedImage applies to the background, so
	 * foreground and background darken together. displayBitmap loses any reveal holes.
	 */
	private void updateBlurredImage()
	{
		if (blurIntensity > 0.1)
		{
			float t = blurIntensity / 6.0F * 0.2F;
			shadeIntensity = 1.0F - t;
			int color = SharedState.rgbColor(shadeIntensity, shadeIntensity, shadeIntensity);
			Bitmap before = BitmapBlurHelper.blur(this, scaledBitmap, blurIntensity, 1.0F);

			blurredBitmap = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), scaledBitmap.getConfig());

			Canvas canvas = new Canvas(blurredBitmap);
			Paint paint = new Paint();

			paint.setColorFilter(new LightingColorFilter(color, 0));
			canvas.drawBitmap(before, 0.0F, 0.0F, paint);
		}
		else
		{
			shadeIntensity = 0.0F;
			blurredBitmap = scaledBitmap;
		}

		displayBitmap = blurredBitmap;
		updateShadedImage();
	}

	@Override
	public void ButtonClicked(View view)
	{
		// The superclass handles its own buttons first. Ids not listed here fall through
		// unchanged.
		super.ButtonClicked(view);

		switch (view.getId())
		{
			case R.id.share_picture_button:
				shareImage();
				break;

			case R.id.switch_button:
				onSwitchClicked();
				break;

			case R.id.detect_faces_score_label_0:
			case R.id.detect_faces_score_label_lb:
			case R.id.detect_faces_score_label_rt:
				onLabelClicked(view);
				break;

			default:
				break;
		}
	}

	/**
	 * Returns the rank from the score store. Callers treat 0 as a new best couple.
	 */
	public int storeCoupleScore(ItemPair couple, Bitmap image, String bitmapHash)
	{
		return SharedState.scoreStore.insertCouple(couple, image, bitmapHash);
	}

	/**
	 * Reduces the store's rank to 0 or -1. 0 is returned only for a top rank when more than one
	 * single score is stored, so the very first stored score is never announced as best.
	 */
	public int storeFaceScore(Stroke face, Bitmap image, String bitmapHash)
	{
		int rank = SharedState.scoreStore.insertSingle(face, image, bitmapHash);

		if (SharedState.scoreStore.singleScoreCount() > 1 && rank == 0)
		{
			rank = 0;
		}
		else
		{
			rank = -1;
		}

		return rank;
	}

	/**
	 * The secondary label is the other visible one: the couple label when the centre is clicked,
	 * else the centre label. For a zoomed label, buttons and the secondary label slide back in.
	 * Otherwise they slide out. toggleZoom runs last, so getZoomedIn above still reports the state
	 * before the click.
	 */
	public void onScoreLabelClicked(ScoreLabel scoreLabel)
	{
		ScoreLabel secondaryLabel = coupleScoreLabel;

		if (scoreLabel != centerScoreLabel)
		{
			secondaryLabel = centerScoreLabel;
		}

		if (scoreLabel.getZoomedIn())
		{
			sideButtons.clearAnimation();
			sideButtons.startAnimation(sideButtonsSlideIn);

			if (switchButton.getVisibility() == View.VISIBLE)
			{
				switchButton.clearAnimation();
				switchButton.startAnimation(switchSlideIn);
			}

			if (secondaryLabel != null)
			{
				secondaryLabel.slideIn(null);
			}
		}
		else
		{
			sideButtons.clearAnimation();
			sideButtons.startAnimation(sideButtonsSlideOut);

			if (switchButton.getVisibility() == View.VISIBLE)
			{
				switchButton.clearAnimation();
				switchButton.startAnimation(switchSlideOut);
			}

			if (secondaryLabel != null)
			{
				secondaryLabel.slideOut(null);
			}
		}

		scoreLabel.toggleZoom();
	}

	public void animateBlur(boolean blur, Animator.AnimatorListener listener)
	{
		// Animates from the current value, read through getBlurIntensity, to 6 or 0 over 400 ms.
		// Each frame calls setBlurIntensity, which re-blurs the bitmap.
		ObjectAnimator animator = ObjectAnimator.ofFloat(this, "blurIntensity", new float[] {blur ? 6.0F : 0.0F});

		animator.setDuration(400L);
		animator.setInterpolator(new AccelerateInterpolator());

		if (listener != null)
		{
			animator.addListener(listener);
		}

		animator.start();
	}

	/**
	 * Receives raw scores per face, parallel to faces, so realScores may not be longer than faces
	 * and must have at least one entry. Scores are scaled by ten onto the strokes and stored under
	 * hash + index + "P" or "F". One analytics event is logged per face. The spinner then stops,
	 * and its completion shows the labels.
	 */
	public void onFacesEvaluated(float[] realScores, float[] femaleScores, String bitmapHash)
	{
		this.bitmapHash = bitmapHash;

		// Starts at Integer.MAX_VALUE so the first rank always replaces it. storeFaceScore
		// returns only 0 or -1, so best ends at 0 only when every face ranked 0. With no scores it
		// stays at the maximum and no best-score toast is shown.
		int best = Integer.MAX_VALUE;
		boolean topScore = false;

		for (int i = 0; i < realScores.length; ++i)
		{
			faces[i].setScore(10.0F * realScores[i]);
			faces[i].setGenderScore(10.0F * femaleScores[i]);

			String suffix = faces[i].isFullBody() ? "P" : "F";
			String key = this.bitmapHash + Integer.toString(i) + suffix;
			int faceBest = storeFaceScore(faces[i], sourceBitmap, key);

			best = Math.min(best, faceBest);

			Bundle bundle = new Bundle();

			bundle.putFloat("score", realScores[i]);
			bundle.putFloat("gender_score", femaleScores[i]);
			// Gender is reported as female for raw scores of 0.5 and above.
			bundle.putString("gender", femaleScores[i] < 0.5 ? "male" : "female");
			analytics.logEvent("face_evaluated", bundle);
		}

		final boolean perfectScore = best == 0;

		if (faces.length > 1)
		{
			// Copies of the strokes go into the couple, so the pair is built from new Stroke
			// objects rather than the ones in faces.
			couple = new ItemPair(new Stroke(faces[0]), new Stroke(faces[1]));
		}

		// Clearing the finished task makes hasScoreTask false on the next resume.
		SharedState.scoreTask = null;

		progressWheel.setCompletionListener(new ProgressWheel.OnSpinCompleteListener()
		{
			@Override
			public void onComplete()
			{
				progressWheel.setVisibility(View.GONE);
				updateScoreLabels(true, false);

				if (perfectScore)
				{
					Handler handler = new Handler();

					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							int duration = Toast.LENGTH_LONG;
							CharSequence text = getResources().getText(R.string.best_single_score);

							Toast toast = Toast.makeText(getApplicationContext(), text, duration);
							toast.show();
						}
					}, 1200L);
				}
			}
		});

		progressWheel.requestStop();

		// A raw score of at least 0.5 for either of the first two faces sets topScore, which goes
		// to the rate prompt inverted.
		if (realScores[0] >= 0.5F || (realScores.length > 1 && realScores[1] >= 0.5F))
		{
			topScore = true;
		}

		final boolean showIncrementDialog = topScore;
		Handler handler = new Handler();

		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Skips the dialog if the activity is finishing by the time the delay ends, 2500
				// ms for couples and 2000 ms otherwise.
				if (!isFinishing())
				{
					if (coupleWarningPending)
					{
						showPremiumDialog(R.string.couple_analysis_not_available);
						coupleWarningPending = false;
					}
					else
					{
						rateAppPrompt.show(null, !showIncrementDialog);
					}
				}
			}
		}, realScores.length > 1 ? 2500 : 2000);
	}

	/**
	 * ObjectAnimator reads this getter for the start value in animateBlur.
	 */
	public float getBlurIntensity()
	{
		return blurIntensity;
	}

	/**
	 * ObjectAnimator reads this getter for the start value in animateFaceProgress.
	 */
	public float getFaceAnimationProgress()
	{
		return faceAnimationProgress;
	}

	/**
	 * Rebuilds the whole screen from current state. A pending SharedState.sourceImage means a new
	 * image: either it arrives with faces and couple already known and is replayed, or detection
	 * starts. An existing sourceBitmap means a resume or recreation: faces and scores are redrawn
	 * without animation, a running score task is reattached, and unfinished work is restarted.
	 * With neither, it returns early, before updateShadedImage needs a source.
	 */
	protected void rebuildScreen()
	{
		centerScoreLabel.setVisibility(View.INVISIBLE);
		topRightScoreLabel.setVisibility(View.INVISIBLE);
		bottomLeftScoreLabel.setVisibility(View.INVISIBLE);
		perfectMatchTextView.setVisibility(View.INVISIBLE);
		loadImageLabel.setVisibility(View.INVISIBLE);
		shareButton.setVisibility(View.INVISIBLE);
		switchButton.setVisibility(View.INVISIBLE);
		noFacesTextView.setVisibility(View.INVISIBLE);

		// Clearing both cached background bitmaps forces updateShadedImage to rebuild them for the
		// current source.
		blurredSourceBitmap = null;
		shadedBitmap = null;
		coupleWarningPending = false;

		if (SharedState.sourceImage != null)
		{
			// Copied as immutable ARGB_8888 and the shared reference dropped, so the next
			// rebuildScreen does not treat it as new again.
			sourceBitmap = SharedState.sourceImage.copy(Bitmap.Config.ARGB_8888, false);
			SharedState.sourceImage = null;

			computeScaledBitmap();
			imageView.setImageBitmap(displayBitmap);

			if (SharedState.faces != null)
			{
				faces = SharedState.faces;
				SharedState.faces = null;
				couple = SharedState.couple;
				SharedState.couple = null;
				// Prebuilt results open in the combined view, and coupleSaved stops the switch
				// from storing the couple a second time.
				coupleSeparated = false;
				coupleSaved = true;

				updateSwitchIcon();

				faceAnimationProgress = 0.0F;
				setBlurIntensity(!isFirstFaceFullBody() ? 6.0F : 0.0F);

				if (!isFirstFaceFullBody())
				{
					animateFaceProgress(false);
				}

				updateScoreLabels(true, true);
			}
			else
			{
				coupleSaved = false;
				coupleSeparated = true;
				updateSwitchIcon();
				detectFacesAsync();
			}
		}
		else if (sourceBitmap != null)
		{
			computeScaledBitmap();

			if (hasFaceArray())
			{
				// The blur is set before the reveal because setBlurIntensity replaces
				// displayBitmap. Reversed, the holes would be lost.
				setBlurIntensity(6.0F);
				setFaceAnimationProgress(1.0F);
				showNoFacesMessage();

				if (hasFaceScores())
				{
					updateScoreLabels(false, false);
				}
				else if (hasAnyFaces())
				{
					if (hasScoreTask())
					{
						SharedState.scoreTask.setActivity(this);
						progressWheel.setVisibility(View.VISIBLE);
						progressWheel.startSpinning();
					}
					else
					{
						// Faces without scores and with no task alive replay the reveal, whose end
						// listener restarts scoring.
						showFacesResult();
					}
				}
			}
			else
			{
				imageView.setImageBitmap(displayBitmap);

				// A detection still running from before a pause delivers its own faces.
				if (!detecting)
				{
					detectFacesAsync();
				}
			}
		}
		else
		{
			return;
		}

		updateShadedImage();
	}

	public void updateSwitchIcon()
	{
		// The icon shows the action a click will take: merge while separated, split while
		// combined.
		switchButton.setIconResource(coupleSeparated ? R.drawable.ic_merge : R.drawable.ic_split);
	}

	/**
	 * Back closes the drawer first, then un-zooms a zoomed label. Only with neither does it run
	 * the exit inside runIfPremium. That exit opens ScoresActivity when a score list is selected,
	 * detaches any running score task from this activity and finishes without a transition.
	 */
	@Override
	public void onBackPressed()
	{
		if (drawerLayout.isDrawerOpen(GravityCompat.START))
		{
			drawerLayout.closeDrawer(GravityCompat.START);
		}
		else
		{
			ScoreLabel zoomed = findZoomedLabel();

			if (zoomed != null)
			{
				onScoreLabelClicked(zoomed);
			}
			else
			{
				runIfPremium(new Runnable()
				{
					@Override
					public void run()
					{
						if (SharedState.shownScoreList != -1)
						{
							Intent intent = new Intent(EvaluationActivity.this, ScoresActivity.class);

							intent.putExtra("scoreToShow", SharedState.shownScoreList);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivity(intent);
						}

						if (SharedState.scoreTask != null)
						{
							SharedState.scoreTask.setActivity(null);
						}

						SharedState.scoreTask = null;
						finish();
						overridePendingTransition(0, 0);
					}
				});
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Called before super.onCreate so vector drawables referenced from resources can be
		// inflated during view setup.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.menu_drawer);

		rateAppPrompt = new RateAppPrompt(this);

		ViewStub stub = (ViewStub) findViewById(R.id.layout_stub);

		// The evaluation layout is inflated into the drawer layout's stub, so the views below
		// exist only after inflate().
		stub.setLayoutResource(R.layout.evaluation_activity);
		stub.inflate();

		initViews();

		topView = findViewById(R.id.top_view);
		topView.setOnTouchListener(touchListener);

		imageView = (ImageView) findViewById(R.id.image_view);
		backgroundImageView = (ImageView) findViewById(R.id.image_view_background);
		noFacesTextView = (TextView) findViewById(R.id.no_faces_found_text_view);
		perfectMatchTextView = (TextView) findViewById(R.id.perfect_match_text_view);
		centerScoreLabel = (ScoreLabel) findViewById(R.id.detect_faces_score_label_0);
		bottomLeftScoreLabel = (ScoreLabel) findViewById(R.id.detect_faces_score_label_lb);
		topRightScoreLabel = (ScoreLabel) findViewById(R.id.detect_faces_score_label_rt);
		sideButtons = findViewById(R.id.side_buttons);
		shareButton = (CircleDrawableLabel) findViewById(R.id.share_picture_button);
		switchButton = (CircleDrawableLabel) findViewById(R.id.switch_button);
		warningIcon = findViewById(R.id.warning_icon);

		// Side buttons enter from two of their own widths to the left. Slide-out uses the same
		// distance over 1000 ms, and fillAfter keeps them off screen after it ends.
		sideButtonsSlideIn = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -2.0F, Animation.RELATIVE_TO_SELF, 0.0F,
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);

		sideButtonsSlideIn.setInterpolator(new DecelerateInterpolator());
		sideButtonsSlideIn.setDuration(400L);

		sideButtonsSlideOut = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -2.0F,
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);

		sideButtonsSlideOut.setInterpolator(new DecelerateInterpolator());
		sideButtonsSlideOut.setDuration(1000L);
		sideButtonsSlideOut.setFillAfter(true);

		// The switch button enters from two of its own heights below and leaves the same way. Only
		// the slide-out keeps its end position.
		switchSlideIn = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
				Animation.RELATIVE_TO_SELF, 2.0F, Animation.RELATIVE_TO_SELF, 0.0F);

		switchSlideIn.setInterpolator(new DecelerateInterpolator());
		switchSlideIn.setDuration(400L);

		switchSlideOut = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 2.0F);

		switchSlideOut.setInterpolator(new DecelerateInterpolator());
		switchSlideOut.setDuration(1000L);
		switchSlideOut.setFillAfter(true);

		// Grows from the centre with overshoot. animateCouple uses it for the perfect-match text.
		warningScaleIn = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		warningScaleIn.setInterpolator(new OvershootInterpolator());
		warningScaleIn.setDuration(400L);

		layoutScoreViews();

		Typeface roboto = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

		noFacesTextView.setTypeface(roboto);
		perfectMatchTextView.setTypeface(roboto);

		coupleSeparated = true;
		coupleSaved = false;

		if (savedInstanceState != null)
		{
			// The bitmap is not in the Bundle; onSaveInstanceState leaves it in
			// SharedState.savedSourceImage, which is cleared here.
			sourceBitmap = SharedState.savedSourceImage;
			SharedState.savedSourceImage = null;

			bitmapHash = savedInstanceState.getString("EvaluationBitmapHash");
			faces = (Stroke[]) savedInstanceState.getSerializable("Faces");
			couple = (ItemPair) savedInstanceState.getSerializable("Couple");
			coupleSeparated = savedInstanceState.getBoolean("CoupleSeparated");
			coupleSaved = savedInstanceState.getBoolean("CoupleSaved");
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent makes handleIncomingImage read the new intent. The onResume that follows calls
		// it again, but the action has been cleared by then, so the image is not loaded twice.
		setIntent(intent);
		handleIncomingImage();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		handleIncomingImage();
		rebuildScreen();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The bitmap is kept in a static field instead of the Bundle. Only the hash, strokes,
		// couple and two flags are written to the Bundle.
		SharedState.savedSourceImage = sourceBitmap;

		outState.putString("EvaluationBitmapHash", bitmapHash);
		outState.putSerializable("Faces", faces);
		outState.putSerializable("Couple", couple);
		outState.putBoolean("CoupleSeparated", coupleSeparated);
		outState.putBoolean("CoupleSaved", coupleSaved);
	}

	/**
	 * Runs on every animation frame. Each call re-blurs the scaled image and redraws the
	 * background before the new bitmap is shown.
	 */
	public void setBlurIntensity(float blurIntensity)
	{
		this.blurIntensity = blurIntensity;
		updateBlurredImage();

		imageView.setImageBitmap(displayBitmap);
	}

	/**
	 * Runs on every reveal frame and rebuilds the composite from the current blurredBitmap.
	 */
	public void setFaceAnimationProgress(float faceAnimationProgress)
	{
		this.faceAnimationProgress = faceAnimationProgress;

		drawFaceRevealBitmap();
		imageView.setImageBitmap(displayBitmap);
	}

	/**
	 * Detection runs on the AsyncTask worker thread. onPostExecute hands the result back on the
	 * main thread, where the UI is updated.
	 */
	private class DetectFacesTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... voids)
		{
			return detectFacesInBackground(voids);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			onDetectionFinished(result);
		}

		protected Boolean detectFacesInBackground(Void... voids)
		{
			// The detector is built once and kept in SharedState, so later images and recreated
			// activities reuse it. It tracks nothing across frames and reports all landmarks in
			// accurate mode.
			if (SharedState.faceDetector == null)
			{
				SharedState.faceDetector = new com.google.android.gms.vision.face.FaceDetector.Builder(getApplicationContext())
						.setTrackingEnabled(false)
						.setLandmarkType(com.google.android.gms.vision.face.FaceDetector.ALL_LANDMARKS)
						.setMode(com.google.android.gms.vision.face.FaceDetector.ACCURATE_MODE)
						.build();
			}

			ArrayList<Stroke> detected = new ArrayList<>();

			if (!SharedState.faceDetector.isOperational())
			{
				Log.w("LKBL", "Face detector is not operational, using outdated detector");

				// The warning icon is shown only for the duration of the fallback detection and
				// hidden again right after it.
				Message showMessage = Message.obtain();

				showMessage.what = SHOW_WARNING_MESSAGE;
				messageHandler.sendMessage(showMessage);

				// Fall back to the platform detector, which only reports the eye midpoint
				Bitmap rgb565 = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth() & ~1, sourceBitmap.getHeight())
						.copy(Bitmap.Config.RGB_565, false);
				// android.media.FaceDetector accepts only RGB_565 bitmaps of even width, hence the
				// copy. It is asked for at most two faces.
				FaceDetector fd = new FaceDetector(rgb565.getWidth(), rgb565.getHeight(), 2);
				FaceDetector.Face[] found = new FaceDetector.Face[2];
				int num = fd.findFaces(rgb565, found);

				for (int i = 0; i < num; ++i)
				{
					PointF mid = new PointF(0.0F, 0.0F);

					found[i].getMidPoint(mid);

					// Each stroke uses two points half the eye distance either side of the
					// midpoint, with a square box four eye distances wide centred on it. Eyes 50 px
					// apart give points 25 px from the midpoint and a 200×200 box.
					float dist = found[i].eyesDistance() / 2.0F;
					// corner is the top-left of that box, four half-distances up and left of the
					// midpoint. For eyes 50 px apart, a midpoint at (400,300) gives corner
					// (300,200).
					PointF corner = new PointF(mid.x - 4.0F * dist, mid.y - 4.0F * dist);
					Vertex[] vertices = new Vertex[] {
							new Vertex(new PointF(mid.x - dist, mid.y), Landmark.RIGHT_EYE), new Vertex(new PointF(mid.x + dist, mid.y), Landmark.LEFT_EYE)
					};

					// The box sides are four eye distances. The last argument marks full-body
					// strokes in full mode.
					Stroke face = new Stroke(vertices, 4.0F * found[i].eyesDistance(), 4.0F * found[i].eyesDistance(), corner, mode == Mode.FULL);

					detected.add(face);
				}

				Message hideMessage = Message.obtain();

				hideMessage.what = HIDE_WARNING_MESSAGE;
				messageHandler.sendMessage(hideMessage);
			}
			else
			{
				Frame frame = new Frame.Builder()
						.setBitmap(sourceBitmap)
						.build();
				SparseArray<Face> detections = SharedState.faceDetector.detect(frame);

				for (int i = 0; i < detections.size(); ++i)
				{
					Face nextFace = detections.valueAt(i);

					Vertex[] vertices = new Vertex[nextFace.getLandmarks().size()];

					for (int j = 0; j < nextFace.getLandmarks().size(); ++j)
					{
						Landmark pt = nextFace.getLandmarks().get(j);

						vertices[j] = new Vertex(pt.getPosition(), pt.getType());
					}

					// The detector's position serves as the stroke's top-left corner, and its
					// landmarks as the vertices in detector order.
					Stroke face = new Stroke(vertices, nextFace.getWidth(), nextFace.getHeight(), nextFace.getPosition(), mode == Mode.FULL);

					// Strokes without both a start and an end point are dropped, because
					// startScoreTask reads both for every face.
					if (face.getEndPoint() != null && face.getStartPoint() != null)
					{
						detected.add(face);
					}
				}
			}

			// Ordered in reverse of Stroke's natural ordering, so the strokes kept below are the
			// first two after that reversal.
			Collections.sort(detected, Collections.reverseOrder());

			// Full-body mode keeps one person, face mode up to two. Zero detections give an empty
			// array, which showFacesResult reports as the no-faces message.
			int maxFaces = mode == Mode.FULL ? 1 : 2;
			int cnt = Math.min(detected.size(), maxFaces);

			// Without premium, a pair is cut to one face, and the couple warning is shown after
			// scoring.
			if (cnt == 2 && !premiumUnlocked)
			{
				coupleWarningPending = true;
				cnt = 1;
			}

			// The activity's faces hold at most maxFaces strokes, taken from the front of the sorted
			// list.
			faces = detected.subList(0, cnt).toArray(new Stroke[cnt]);

			return true;
		}

		protected void onDetectionFinished(Boolean result)
		{
			// Cleared on the main thread before any result handling, so a later rebuildScreen may
			// start detection again.
			detecting = false;
			// In full-body mode the wheel keeps spinning into the score task. In face mode it
			// stops first, and the reveal plays before scoring.
			if (mode == Mode.FULL)
			{
				showFacesResult();
			}
			else
			{
				progressWheel.setCompletionListener(new ProgressWheel.OnSpinCompleteListener()
				{
					@Override
					public void onComplete()
					{
						progressWheel.setVisibility(View.GONE);
						showFacesResult();
					}
				});
				progressWheel.requestStop();
			}
		}
	}
}
