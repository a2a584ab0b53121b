/*
 * Formats text for display, either by wrapping it into fixed-width lines or by cutting it short.
 */
package com.GalbeBex;

/**
 * 功能：该类的功能类处理字符串显示格式
 */
public class CutString {
	public static String getString(String content,int length,boolean isMes){
		StringBuffer cutContent = new StringBuffer();//内容
		// 定义存放内容的长度
		int contentLength = content.length();
		// 获取内容的所有行数
		int lineCount = contentLength / length;
		// 获取余数
		int residuals = contentLength % length;
		// 临时存放 substring 的开始值
		int start = 0;
		// 如果每行最多显示的字数长度小于内容的长度
		if(length < contentLength){
			// With isMes the text is split every length characters, each break followed by a
			// newline and eleven spaces, so "abcdefg" with 3 gives "abc", "def" and "g". Without
			// it, "abcdefg" gives "abc...".
			if(isMes){
				// 如果余数不等于0，结果+1
				if (residuals != 0) {
					lineCount += 1;
				}
				for (int i = 0; i < lineCount; i++) {
					if(i != lineCount-1){
						cutContent.append(content.substring(start, (i+1)*length));
						cutContent.append("\n           ");
					}else{
						cutContent.append(content.substring(start,contentLength));
					}
					start = i*length+length;
				}
			}else{
				cutContent.append(content.substring(0,length));
				cutContent.append("...");
			}
			
		} else {
			cutContent.append(content);
		}
		return cutContent.toString();
	}
	
	public static String getString(String content,int length){
		StringBuffer cutContent = new StringBuffer();//内容
		int contentLength = content.length();
		// Breaks once after length characters, so "abcdefg" with 3 gives "abc\ndefg". When length
		// is not below the text length nothing is appended and the result is empty.
		if(length < contentLength){
			cutContent.append(content.substring(0,length));
			cutContent.append("\n");
			cutContent.append(content.substring(length,contentLength));
		}
		return cutContent.toString();
	}
}
