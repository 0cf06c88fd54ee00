/*
 * Reads name and value pairs from an XML config and stores each one through SharedPrefsHelper.
 * createParser takes the first source that exists: a file under external storage, then a file
 * under /system, then an asset inside another installed package. loadConfigs walks that parser's
 * events and writes one preference at each closing config tag. Errors are printed and end the
 * walk; pairs already written stay stored.
 */
package app.config;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConfigLoader {

    private static final String configPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/kidshome.cfg";
    /**
     * First location createParser tries, built once when the class loads from the external storage
     * root at that moment.
     */
    private static final String fallbackConfigPath =Environment.getExternalStorageDirectory().getAbsolutePath()+ "/res_senca/kidshome.cfg";
    /**
     * Once a configs start tag has been seen, every name and value start tag below it feeds the
     * current pair, whether or not it sits inside a config element, and tags before configs are
     * ignored. For example, <configs><config><name>a</name><value>1</value></config></configs>
     * stores a = 1.
     */
    public static void loadConfigs(Context context) {
        XmlPullParser pullParser = createParser(context);
        try {
            String value = null;
            boolean isConfig = false;
            String key = null;

            boolean done = false;
            int eventType = pullParser.getEventType();
            // Ends at the end of the document or, through done, at the closing configs tag, so
            // nothing after that tag is read.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String elementName = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        elementName = pullParser.getName();
                        if (isConfig) {
                            if (elementName.equalsIgnoreCase("name")) {
                                // nextText leaves the parser on the matching end tag, which next()
                                // then steps past, so closing name and value tags never reach the
                                // END_TAG case.
                                key = pullParser.nextText();
                            } else if (elementName.equalsIgnoreCase("value")) {
                                value = pullParser.nextText();
                            }
                        } else {
                            if (elementName.equalsIgnoreCase("configs")) {
                                isConfig = true;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        elementName = pullParser.getName();
                        if (isConfig && elementName.equalsIgnoreCase("config")) {
                            // Key and value are reset after each entry, so a config element
                            // missing one of them takes nothing from the previous entry; one
                            // without a name stores nothing.
                            if (key != null) {
                                SharedPrefsHelper.putString(context, key, value);
                            }
                            System.out.println(key + ":" + value);
                            key = null;
                            value = null;
                        } else if (elementName.equalsIgnoreCase("configs")) {
                            done = true;
                        }
                        break;
                }
                if (done) {
                    break;
                }
                eventType = pullParser.next();
            }
        } catch (XmlPullParserException e) {
            System.out.println("configsParser--XmlPullParserException:" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            System.out.println("configsParser--Exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns a parser over the first source found, or null when the asset lookup fails or the
     * stream or parser cannot be built.
     */
    private static XmlPullParser createParser(Context context) {
        InputStream in = null;
        File file = new File(fallbackConfigPath);
        if (!file.exists()) {
            System.out.println("配置文件不存在");
            file = new File("/system/res_senca/kidshome.cfg");
            if (!file.exists()) {
                // 从assets文件夹中读取配置文件
                try {
                    // CONTEXT_IGNORE_SECURITY lets this app load the other package's resources; if
                    // that package is not installed the call throws and the method returns null.
                    Context otherContext = context.createPackageContext("com.ralnoro.iwawa.iwawahomeoverlay", Context.CONTEXT_IGNORE_SECURITY);
                    in = otherContext.getResources().getAssets().open("res_senca/kidshome.cfg");
                    // 第一个res_senca是assets下面的文件夹
                } catch (Exception e) {
                    System.out.println("getXmlParser--Exception" + e.getMessage());
                    return null;
                }
            }
        }else{
            System.out.println("配置文件存在");
        }
        try {
            // in is still null when one of the two files was found, so the stream is opened from
            // whichever File was kept.
            if (null == in) {
                in = new FileInputStream(file);
            }

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xmlParser = factory.newPullParser();
            xmlParser.setInput(in, "utf-8");
            return xmlParser;
        } catch (Exception e) {
            System.out.println("getXmlParser--2Exception" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
}
