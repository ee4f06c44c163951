package capacitor.cordova.android.plugins;

public final class R {
  
  private R() {}
  
  public static final class id {
    
    private id() {}
    
    public static int camera_container = 2131296415;
    public static int camera_loader = 2131296416;
    public static int camera_loader_spinner = 2131296417;
    public static int frame_container = 2131296528;
    public static int frame_view = 2131296529;
    public static int video_view = 2131296882;
    public static int frame_camera_cont = 2131296527;
    public static int picture_view = 2131296697;
  }
  
  public static final class layout {
    
    private layout() {}
    
    public static int camera_activity = 2131492919;
  }
  
  public static final class style {
    
    private style() {}
    
    public static int CameraPreviewTheme = 2131951915;
  }
}
