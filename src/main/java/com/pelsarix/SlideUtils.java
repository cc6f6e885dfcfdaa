/*
 * Queues permission slides in a static list that is shared by every caller, and adds them only on
 * API level M and later.
 */
package com.pelsarix;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.github.paolorotolo.appintro.PermissionObject;

import java.util.ArrayList;

public class SlideUtils {
	 protected static ArrayList<PermissionObject> slides = new ArrayList<PermissionObject>();

		public static void addSlide(String[] content, int defaultImage, Context context) {

		      // Below M nothing happens; on M and later, a zero image id shows a short toast and
		      // skips the slide.
		      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		          if ( defaultImage == 0) {
		             Toast.makeText(context, "Invalid Slide Number", Toast.LENGTH_SHORT).show();
		          } else {
		              PermissionObject slide = new PermissionObject(content,defaultImage);
		              slides.add(slide);
		          }
		      }
		  }
}
