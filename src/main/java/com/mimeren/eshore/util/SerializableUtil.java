/*
 * Saves any object to a file with Java serialization and reads it back, logging and swallowing
 * every exception so callers only see false or null. read accepts only the classes passed in and
 * rejects anything else found in the stream. Its first listed class is also the type the result is
 * cast to.
 */
package com.mimeren.eshore.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class SerializableUtil {
	private static final String TAG = SerializableUtil.class.getSimpleName();

    /**
     * 保存序列化的对象到指定文件里,注意所有的对象类要实现Serializable接口
     * @param object
     * @param strFileName
     * @return 是否保存成功
     */
    public static boolean write(Object object, String strFileName) {
        FileOutputStream f = null;
        ObjectOutputStream s = null;
        boolean isSuccess = false;
        // A null object or empty path fails at once without touching the file.
        if (null == object || TextUtils.isEmpty(strFileName)) {
            return isSuccess;
        }
        try {
            File file = new File(strFileName);
            f = new FileOutputStream(file);
            // Opening the file truncates any existing content, so a failed write can leave the
            // file empty or partial.
            s = new ObjectOutputStream(f);
            s.writeObject(object);
            isSuccess = true;
        } catch (Exception e) {
        	LogUtil.i(TAG, e.toString());
        } finally {
            try {
                if (f != null) {
                    f.close();
                }
                if (s != null) {
                    s.close();
                }
            } catch (Exception e) {
            	LogUtil.i(TAG, e.toString());
            }

        }
        return isSuccess;
    }
    
    /**
     * 这里如果反序列化，文件格式乱套了，那可能不能还原，因此要用try catch来避免
     * @param strFileName
     * @param types 文件里允许出现的类，第一个为读出对象的类型；其它类一律不还原
     * @return 读取的对象，失败时为null
     */
    public static Object read(String strFileName, final Class<?>... types) {
        FileInputStream in = null;
        ObjectInputStream s = null;
        Object object = null;
        // An empty path returns null without opening anything.
        if (TextUtils.isEmpty(strFileName)) {
            return object;
        }
        try {
            File file = new File(strFileName);
            in = new FileInputStream(file);
            s = new ObjectInputStream(in) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException {
                    // Called for every class descriptor in the stream, so the classes of fields,
                    // collection elements and arrays must also be listed in types.
                    for (Class<?> type : types) {
                        if (type.getName().equals(desc.getName())) {
                            return type;
                        }
                    }
                    // Any other class aborts the read; the exception is caught below and null is
                    // returned.
                    throw new InvalidClassException(desc.getName(), "unexpected class");
                }
            };
            // A wrong first type makes cast throw ClassCastException, also caught, so the result
            // is null.
            object = types[0].cast(s.readObject());
        } catch (Exception e) {
        	LogUtil.i(TAG, e.toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (s != null) {
                    s.close();
                }
            } catch (Exception e) {
            	LogUtil.i(TAG, e.toString());
            }
        }
        return object;
    }
    
    public void delete(String strFileName) {
        // An empty path or a missing file is silently ignored; the result of delete is not
        // checked.
        if (!TextUtils.isEmpty(strFileName)) {
            File file = new File(strFileName);
            if (null != file && file.exists()){
                file.delete();
            }
        }
    }
}
