/* Stand-in for libfacerec, the native face-recognition library, which can't be had here.
 * It holds nothing: ActivityApp only loads it with System.loadLibrary("facerec"). */
