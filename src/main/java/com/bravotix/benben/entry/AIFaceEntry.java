/*
 * Plain holder of four strings for a face-detection reply: status code, face data, base64 image,
 * message.
 */
package com.bravotix.benben.entry;

public class AIFaceEntry {
    public String stat;// “-1": 调用接口失败；“100”：图中没人脸；“101”：超出限制
    													// 人数；“1”：男性；“2”：
													// 女性

    public String face;// 第stat个人脸的特征数值（此字符串为附加在其他字段中的内部名称）
    public String img;// 标注好人脸区域的图片（base64编码方式）
    public String msg;// 算法识别结果（“图中没人脸”、“图片识别超出限制人数”、“男性图片”、“女性图片”）
}
