package com.pelsarix;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.github.paolorotolo.appintro.l;

import java.util.ArrayList;

public class SlideUtils {
	 /**
	  * Shared by every caller for the life of the process. Slides are only ever appended.
	  */
	 protected static ArrayList<l> slides = new ArrayList<l>();

		public static void addSlide(String[] content, int defaultImage, Context context) {

		      // Below API 23 (M) the call does nothing. A defaultImage of 0 shows a toast instead
		      // of adding a slide.
		      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		          if ( defaultImage == 0) {
		             Toast.makeText(context, "Invalid Slide Number", Toast.LENGTH_SHORT).show();
		          } else {
		              l slide = new l(content,defaultImage);
		              slides.add(slide);
		          }
		      }
		  }
}
