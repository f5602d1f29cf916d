/*
 * Extends java.util.Properties with loaders that read UTF-8 property files from the app's assets,
 * and with typed getters that fall back to a default. loadAsset reads one file straight into this
 * table. loadAssets reads each file into a temporary table and copies it in through update, so a
 * key in a later file replaces the same key from an earlier one. Read failures are printed and
 * swallowed, leaving whatever was already loaded.
 */
package com.cybelix.game.android.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;

public class Properties extends java.util.Properties
{

    public Properties()
    {
    }

    /**
     * Throws IllegalArgumentException for a null context or a null or empty file name. A missing
     * or unreadable asset only prints a stack trace, and the call returns normally.
     */
    public void loadAsset(Context context, String fileName)
    {
        if(context == null)
            throw new IllegalArgumentException("context should not be null.");
        if(TextUtils.isEmpty(fileName))
            throw new IllegalArgumentException("fileName sould not be null or empty.");
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        Reader reader = null;
        try
        {
            in = assetManager.open(fileName);
            // Decoding through a UTF-8 Reader lets the file hold non-Latin text, which
            // load(InputStream) would read as ISO 8859-1.
            reader = new InputStreamReader(in, "utf-8");
            load(reader);
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            IOUtilities.closeStream(reader);
            IOUtilities.closeStream(in);
        }
    }

    /**
     * Files are applied in argument order, and an asset that fails to open or parse is skipped
     * before the loop moves on. An empty argument list loads nothing, and unlike loadAsset the
     * names are not checked for emptiness.
     */
    public void loadAssets(Context context, String... fileNames)
    {
        if(context == null)
            throw new IllegalArgumentException("context should not be null.");
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        Reader reader = null;
        int count = fileNames.length;
        int index = 0;
        do
        {
            if(index >= count)
                break;
            String fileName = fileNames[index];
            try
            {
                in = assetManager.open(fileName);
                reader = new InputStreamReader(in, "utf-8");
                // Because update runs only after load returns, a file that fails partway through
                // parsing adds none of its keys.
                java.util.Properties props = new java.util.Properties();
                props.load(reader);
                update(props);
            }
            catch(FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                IOUtilities.closeStream(reader);
                IOUtilities.closeStream(in);
            }
            index++;
        } while(true);
    }

    /**
     * Copies every name from propertyNames, including names props only inherits from its defaults,
     * and overwrites existing keys. A null argument is ignored.
     */
    public void update(java.util.Properties props)
    {
        if(props == null)
            return;
        String key;
        String value;
        for(Enumeration<?> enumeration = props.propertyNames(); enumeration.hasMoreElements(); setProperty(key, value))
        {
            key = (String)enumeration.nextElement();
            value = props.getProperty(key);
        }

    }

    public String getString(String name)
    {
        return getString(name, null);
    }

    /**
     * getProperty already covers a missing key; the extra check also maps a key stored empty, as
     * in "name=", to defaultValue instead of "".
     */
    public String getString(String name, String defaultValue)
    {
        String value = getProperty(name, defaultValue);
        if(!TextUtils.isEmpty(value))
            return value;
        else
            return defaultValue;
    }

    public int getInt(String name)
    {
        return getInt(name, 0);
    }

    /**
     * A missing key yields the default's own text, which parses back to the default. A value
     * Integer.valueOf rejects, such as "abc", "7.5" or "3000000000" (beyond int range), leaves ret
     * at defaultValue.
     */
    public int getInt(String name, int defaultValue)
    {
        String value = getProperty(name, String.valueOf(defaultValue));
        int ret = defaultValue;
        if(!TextUtils.isEmpty(value))
            try
            {
                ret = Integer.valueOf(value).intValue();
            }
            catch(NumberFormatException e) { }
        return ret;
    }

    public long getLong(String name)
    {
        return getLong(name, 0L);
    }

    public long getLong(String name, long defaultValue)
    {
        String value = getProperty(name, String.valueOf(defaultValue));
        long ret = defaultValue;
        if(!TextUtils.isEmpty(value))
            try
            {
                ret = Long.valueOf(value).longValue();
            }
            catch(NumberFormatException e) { }
        return ret;
    }

    public boolean getBoolean(String name)
    {
        return getBoolean(name, false);
    }

    /**
     * A missing key falls back to "true" or "false"; only "true" is in TRUE_VALUES, so the result
     * equals the default. A stored value is true only if it matches a TRUE_VALUES entry ignoring
     * case: "YES" gives true, "2" or "off" gives false, and an empty value returns the default.
     */
    public boolean getBoolean(String name, boolean defaultValue)
    {
        String value = getProperty(name, String.valueOf(defaultValue));
        boolean ret = defaultValue;
        if(!TextUtils.isEmpty(value))
            try
            {
                int count = TRUE_VALUES.length;
                int index = 0;
                // any non-empty value that is not a known true value counts as false
                ret = false;
                do
                {
                    if(index >= count)
                        break;
                    String trueValue = TRUE_VALUES[index];
                    if(value.equalsIgnoreCase(trueValue))
                    {
                        ret = true;
                        break;
                    }
                    index++;
                } while(true);
            }
            catch(NumberFormatException e) { }
        return ret;
    }

    private static final long serialVersionUID = -7840530631744082136L;
    private static final String TRUE_VALUES[] = {
        "on", "enable", "yes", "1", "true"
    };

}
