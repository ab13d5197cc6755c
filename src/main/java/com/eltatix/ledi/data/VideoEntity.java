/*
 * Plain record describing one video file by index, title, duration, size and file path.
 */
package com.eltatix.ledi.data;

public class VideoEntity {

	public VideoEntity() {
		
	}

	public int ID;  //视频序号
	public String title;  //视频标题  
	public int duration;//视频时间 
	public int size; //文件大小 
    public String filePath;
}
