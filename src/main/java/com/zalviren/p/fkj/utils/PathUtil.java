/*
 * Builds file paths under an app folder on external storage for temporary images, recordings and
 * videos. Each public method asks a private getter for its folder. The getter creates that folder
 * through mkdirs and returns the constant, and the public method then appends a file name made
 * from a timestamp, the shared count, or ids passed in by the caller. Only videoMsgThumbnail skips
 * folder creation, and it returns a file Uri string instead of a plain path.
 */
package com.zalviren.p.fkj.utils;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class PathUtil {

	/**
	 * Read once when the class loads, so every path below is fixed to the external storage root
	 * seen at that moment.
	 */
	private static final String BASE_SDCARD_PATH=Environment.getExternalStorageDirectory().getAbsolutePath();
	
	public static final String SOUL_ROOT_PATH=BASE_SDCARD_PATH+"/fkj";

	public static final String SOUL_HEAD_PATH=SOUL_ROOT_PATH+"/head";

	public static final String SOUL_RC_PATH=SOUL_ROOT_PATH+"/record";

	public static final String SOUL_AUDIO_PATH=SOUL_ROOT_PATH+"/audio";

	public static final String SOUL_VIDEO_PATH=SOUL_ROOT_PATH+"/video";

	public static final String SOUL_BG_PATH=SOUL_ROOT_PATH+"/bg";
	
	public static final String SOUL_POST_PATH=SOUL_ROOT_PATH+"/post";

	public static final String SOUL_LOVE_PATH=SOUL_ROOT_PATH+"/love";

	
	public static final String PREFIX_FILE = "FKJ_";
	public static final String PREFIX_VIDEO_FILE = PREFIX_FILE + "VIDEO_";
	public static final String PREFIX_AUDIO_FILE = PREFIX_FILE + "AUDIO_";
	public static final String PREFIX_THUMB_FILE = "THUMB_";
	public static final String SUFFIX_IMAGE_FILE = ".jpg";
	public static final String SUFFIX_VIDEO_FILE = ".mp4";
	public static final String SUFFIX_AUDIO_FILE = ".amr";

	/**
	 * These constants end with a slash, unlike the SOUL paths, and use their own subfolders, such
	 * as image/header rather than head.
	 */
	public static final String FRIENDS_AUDIO_PATH_IN_SDCARD = BASE_SDCARD_PATH + "/fkj/audio/";
	public static final String FRIENDS_HEADER_PATH_IN_SDCARD = BASE_SDCARD_PATH + "/fkj/image/header/";
	public static final String FRIENDS_PICTURE_PATH_IN_SDCARD = BASE_SDCARD_PATH + "/fkj/image/picture/";
	public static final String FRIENDS_VIDEO_PATH_IN_SDCARD = BASE_SDCARD_PATH + "/fkj/video/";
	public static final String THUMB_PATH_IN_SDCARD = BASE_SDCARD_PATH + "/fkj/thumb/";

	
	/**
	 * Returns false only when path is null. The result of File.mkdirs is not checked, so true says
	 * nothing about whether the folder now exists.
	 */
	private static boolean mkdirs(String path) {
		if(path==null){
			return false;
		}
      
		File root=new File(path);
      
		if(!root.exists()){
			root.mkdirs();
		}
      
		return true;
		}

	/**
	 * Shared by userTempFile, bgTempFile and the no-argument videoTempFile, and bumped after each
	 * use, so two names made in the same millisecond still differ.
	 */
	private static int count = 0;

	private static String getHeadPath(){
      
		if(!mkdirs(SOUL_HEAD_PATH)){
			return null;
		}
      
		return SOUL_HEAD_PATH;
		}

	private static String getBgPath(){
      
		if(!mkdirs(SOUL_BG_PATH)){
			return null;
		}
      
		return SOUL_BG_PATH;
		}

	private static String getRecordPath(){
      
		if(!mkdirs(SOUL_RC_PATH)){
			return null;
		}
      
		return SOUL_RC_PATH;
		}

	private static String getAudioPath(){
      
		if(!mkdirs(SOUL_AUDIO_PATH)){
			return null;
		}
      
		return SOUL_AUDIO_PATH;
		}

	private static String getVideoPath(){
      
		if(!mkdirs(SOUL_VIDEO_PATH)){
			return null;
		}
      
		return SOUL_VIDEO_PATH;
		}
	
	private static String getPostImgPath(){
		
        if(!mkdirs(SOUL_POST_PATH)){
              return null;
        }
        return SOUL_POST_PATH;
  }
	
	private static String getLoveImgPath(){
		
        if(!mkdirs(SOUL_LOVE_PATH)){
              return null;
        }
        return SOUL_LOVE_PATH;
  }
	/**
	* 头像保存的本地路径
	 */    
	public static String userTempFile(){
      
		String path=getHeadPath();
      
		if(path==null){
			return null;
			}
      
		// Example: at time 1000 with count 0 this gives <head>/TEMP_1000_0.jpg and leaves count at
		// 1.
		return path+"/TEMP_"+System.currentTimeMillis()+"_"+(count++)+".jpg";
		}  

	/**
	 * 默认的背景图
	 */    
	public static String bgTempFile(){
      
		String path=getBgPath();
      
		if(path==null){
			return null;
			}
      
		return path+"/TEMP_"+System.currentTimeMillis()+"_"+(count++)+".jpg";
		}  

	public static String postImgFile(String id,String num){
	      
		String path=getPostImgPath();
	      
		if(path==null){
			return null;
			}
	      
		// There is no time part, so the same id and num always give the same file and overwrite
		// it.
		return path+"/TEMP_"+id+"_"+num+".jpg";
	} 
	   
	/**
	* 录音的地址
	 */    
	public static String audioTempFile(){
      
		String path=getAudioPath();
      
		if(path==null){
			return null;
			}
      
		// The name is fixed and has no extension, so every call returns the same file.
		return path+"/audio";
		}  

	public static String recordFileDir(){
      
		String path=getRecordPath();
      
		if(path==null){
			return null;
			}
      
		// Only the record folder is created; the record entry returned beneath it is not.
		return path+"/record";
		}
	/**
	 * 视频的地址
	 */
    public static String videoTempFile(String id){
      
        String path=getVideoPath();
      
        if(path==null){
              return null;
        }
      
        // Depends only on id, so id 7 gives <video>/TEMP_7_.mp4 on every call.
        return path+"/TEMP_"+id+"_.mp4";
  }
    /**
	 * 点赞获取的地址
	 */
    public static String loveImgFile(String id){
      
        String path=getLoveImgPath();
      
        if(path==null){
              return null;
        }
      
        // Time and id are joined with no separator or extension: time 1000 and id 7 give
        // <love>/10007.
        return path+"/"+System.currentTimeMillis()+id;
  }
    
    public static String videoFile(String filename){
      
        String path=getVideoPath();
      
        if(path==null){
              return null;
        }
      
        return path+"/V_"+filename+"_.mp4";
  }
    public static String dynamicVideoPath() {
    	String path = getVideoPath();
    	if (path == null){
    		return null;
    	}
    	// Unique only by millisecond, since it does not use count.
    	return path + "/DYNAMIC_" + System.currentTimeMillis() + ".mp4";
    }

	/**
	  * 视频的地址
	  */
	    public static String videoTempFile(){
	      
	        String path=getVideoPath();
	      
	        if(path==null){
	              return null;
	        }
	      
	        return path+"/TEMP_"+System.currentTimeMillis()+"_"+(count++)+".mp4";
	  }
	
	
	public static String videoMsgThumbnail(long startTime){
		String filename = PREFIX_THUMB_FILE + startTime +SUFFIX_IMAGE_FILE;
		String file = THUMB_PATH_IN_SDCARD + filename;
		// Example: startTime 42 gives a file: Uri string ending in /fkj/thumb/THUMB_42.jpg. The
		// thumb folder is not created here.
		return  Uri.fromFile(new File(file)).toString();
	}
	
	
	
	}
