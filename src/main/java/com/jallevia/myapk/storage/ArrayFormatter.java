/*
 * Static helpers that turn package metadata from PackageManager and APK files into display text.
 * They classify a signing certificate as debug or release, read minSdkVersion from an APK's binary
 * manifest through a reflectively created AssetManager, format certificate digests, diff two
 * string lists into colored HTML, and join or sort component arrays by name. The only shared state
 * is the versionNames map, built when the class loads and read by both SDK-name lookups. Reading
 * the manifest depends on a fixed order: newAssetManager, then registerAssetPath, then
 * openXmlResourceParser with the cookie that registerAssetPath returned.
 */
package com.jallevia.myapk.storage;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.SparseArray;

import com.jallevia.myapk.appinfo.AppDetail;
import com.jallevia.myapk.appinfo.DiffSummary;
import com.jallevia.myapk.settings.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ArrayFormatter {

    /**
     * Maps an API level to a display label. It is not final so that getSdkNameOrInit can rebuild
     * it if it is ever null.
     */
    private static SparseArray<String> versionNames = createVersionNames();
    /**
     * Uppercase digits indexed by a 4-bit nibble value in toHexString.
     */
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Reads the signatures of an APK file that need not be installed and classifies them with
     * verifySignatures, giving 0, 1 or 10. Any exception, or an archive the PackageManager cannot
     * parse, gives 0.
     */
    public static int getArchiveBuildType(Context context, String packagePath) {
        int state = 0;
        try {
            PackageManager pm = context.getPackageManager();

            PackageInfo pi = pm.getPackageArchiveInfo(packagePath, PackageManager.GET_SIGNATURES);

            if (pi == null) return state;

            // A null AppDetail means only the code is computed and no subject text is stored
            // anywhere.
            return verifySignatures(pi.signatures, null);
        } catch (Exception e) {
            return state;
        }
    }

    /**
     * Walks the manifest events until a uses-sdk start tag that has a minSdkVersion attribute, and
     * returns that attribute as an int. It returns -1 when the parser cannot be made, no such tag
     * or attribute exists, or parsing fails.
     */
    public static int getMinSdkVersion(File apk) {
        try {
            XmlResourceParser xml = openManifestParser(apk);
            if (xml == null) return -1;
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                // A uses-sdk tag without minSdkVersion does not stop the loop, so scanning carries
                // on to any later uses-sdk tag.
                if (xml.getEventType() != XmlPullParser.START_TAG
                        || !xml.getName().equals("uses-sdk")) {
                    continue;
                }
                for (int i = 0; i < xml.getAttributeCount(); i++) {
                    if (xml.getAttributeName(i).equals("minSdkVersion")) {
                        // The -1 default is returned when the attribute value is not an integer.
                        return xml.getAttributeIntValue(i, -1);
                    }
                }
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Calls AssetManager.addAssetPath by reflection and returns its integer cookie. It returns -1
     * for a null or unreadable file, a null manager, or any reflection failure.
     */
    private static int registerAssetPath(File apk, Object assets) {
        if (apk == null || !apk.canRead() || assets == null) return -1;

        try {
            Method registerMethod = assets.getClass().getMethod("addAssetPath", String.class);
            return (Integer) registerMethod.invoke(assets, apk.getAbsolutePath());
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            return -1;
        }
    }

    // Returns 0 when unknown, 1 for an Android debug certificate, 10 otherwise.
    public static int verifySignatures(Signature[] signatures, AppDetail result) {
        // Stays 0 when there are no signatures or when the X.509 factory cannot be obtained.
        int buildType = 0;

        if (signatures == null || signatures.length < 1) return buildType;

        StringBuilder builder = new StringBuilder();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // Set before any certificate is parsed, so a parse exception on a later signature
            // leaves the result at 10 rather than 0.
            buildType = 10;

            String name;
            for (Signature sig : signatures) {
                // Puts "***" between the subjects of successive certificates. It is added before
                // the null-principal check, so a skipped certificate can leave two separators in a
                // row.
                if (builder.length() > 0) builder.append("***");

                ByteArrayInputStream stream = new ByteArrayInputStream(sig.toByteArray());
                X509Certificate certificate = (X509Certificate) factory.generateCertificate(stream);

                X500Principal principal = certificate.getSubjectX500Principal();
                if (principal == null) continue;

                name = principal.getName();
                builder.append(name);

                // The first debug certificate decides the result, and the break stops the text at
                // that certificate's subject.
                if (name != null && isAndroidDebugCert(name)) {
                    buildType = 1;
                    break;
                }
            }
        } catch (Exception ignores) {
        } finally {
            // Runs even after an exception, so the AppDetail receives the build type and whatever
            // subject text had been collected so far.
            if (result != null) {
                result.buildType = buildType;
                // Each DN comma becomes a line break, so "CN=Android Debug,O=Android,C=US" is
                // shown as three lines.
                result.extraText = builder.toString().replace(",", "\n");
            }
        }

        return buildType;
    }

    /**
     * Keys are API levels and cover 8 through 31 with no gaps; 20 and 22 are written as literals.
     * A level outside this range has no entry, and the lookups return "--" for it.
     */
    private static SparseArray<String> createVersionNames() {
        SparseArray<String> versions = new SparseArray<>();
        versions.put(Build.VERSION_CODES.FROYO, "Froyo");
        versions.put(Build.VERSION_CODES.GINGERBREAD, "2.3 Gingerbread");
        versions.put(Build.VERSION_CODES.GINGERBREAD_MR1, "2.3.3 Gingerbread");
        versions.put(Build.VERSION_CODES.HONEYCOMB, "3.0 Honeycomb");
        versions.put(Build.VERSION_CODES.HONEYCOMB_MR1, "3.1 Honeycomb");
        versions.put(Build.VERSION_CODES.HONEYCOMB_MR2, "3.2 Honeycomb");
        versions.put(Build.VERSION_CODES.ICE_CREAM_SANDWICH, "4.0 Ice Cream Sandwich");
        versions.put(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1, "4.0.3 Ice Cream Sandwich");
        versions.put(Build.VERSION_CODES.JELLY_BEAN, "4.1 Jelly Bean");
        versions.put(Build.VERSION_CODES.JELLY_BEAN_MR1, "4.2 Jelly Bean");
        versions.put(Build.VERSION_CODES.JELLY_BEAN_MR2, "4.3 Jelly Bean");
        versions.put(Build.VERSION_CODES.KITKAT, "4.4 Kitkat");
        versions.put(20, "4.4W Kitkat");
        versions.put(Build.VERSION_CODES.LOLLIPOP, "5.0 Lollipop");
        versions.put(22, "5.1 Lollipop");
        versions.put(Build.VERSION_CODES.M, "6.0 Marshmallow");
        versions.put(Build.VERSION_CODES.N, "7.0 Nougat");
        versions.put(Build.VERSION_CODES.N_MR1, "7.1 Nougat");
        versions.put(Build.VERSION_CODES.O, "8.0 Oreo");
        versions.put(Build.VERSION_CODES.O_MR1, "8.1 Oreo");
        versions.put(Build.VERSION_CODES.P, "9 Pie");
        versions.put(Build.VERSION_CODES.Q, "Android 10");
        versions.put(Build.VERSION_CODES.R, "Android 11");
        versions.put(Build.VERSION_CODES.S, "Android 12");
        return versions;
    }

    public static DiffSummary buildDiffSummary(String[] oldItems, String[] newItems) {
        DiffSummary result = new DiffSummary();
        // With no old list, the label is plain newline-joined text rather than HTML, and every new
        // item counts as added.
        if (oldItems == null || oldItems.length < 1) {
            // joinStrings gives "--" when newItems is also null or empty, and the added count then
            // stays at its default.
            result.setLabel(joinStrings(newItems));
            if (newItems != null) result.setAddedCount(newItems.length);
            return result;
        }
        // With no new list, the result has no label and zero counts, even if items were
        // removed.
        if (newItems == null || newItems.length < 1) {
            return result;
        }
        // Lists each new item in its original order, green if absent from oldItems, then lists
        // removed items in red, with "<br>" after every entry. For old {a,b} and new {b,c} this
        // gives b, green c, red a, with added 1 and removed 1.
        StringBuilder builder = new StringBuilder();
        String color = "#43A047";
        int addedItems = 0;
        for (String newItem : newItems) {
            // Matching uses equals, so a repeated new item missing from oldItems is counted once
            // for each time it appears.
            if (!contains(oldItems, newItem)) {
                ++addedItems;
                // Items are appended without escaping, so any markup characters in an item are
                // interpreted by Html.fromHtml.
                builder.append("<font color='").append(color).append("'>").append(newItem).append("</font>");
            } else {
                builder.append(newItem);
            }
            builder.append("<br>");
        }

        result.setAddedCount(addedItems);
        // find removed items
        List<String> removedItems = difference(oldItems, newItems);
        if (AppUtils.isNotEmpty(removedItems)) {
            color = "#E53935";
            for (String removedItem : removedItems) {
                builder.append("<font color='").append(color).append("'>").append(removedItem).append("</font>");
                builder.append("<br>");
            }

            result.setRemovedCount(removedItems.size());
        }
        // Removes the trailing "<br>", whose four characters are always the last ones appended,
        // because at least one new item was written.
        if (builder.length() > 4) {
            builder.delete(builder.length() - 4, builder.length());
        }
        Spanned spanned = Html.fromHtml(builder.toString());
        result.setLabel(spanned);
        return result;
    }

    /**
     * Null-safe text: null gives "", any other text is returned as is.
     */
    public static String formatText(String text) {
        return text == null ? "" : text;
    }

    /**
     * Looks up the label built at class load and returns "--" for an unmapped level.
     */
    public static String getSdkName(int sdkInt) {
        String result = versionNames.get(sdkInt);
        return result == null ? "--" : result;
    }

    /**
     * Combines the Base64 SHA-1, hex MD5, hex SHA-1 and hex SHA-256 of the raw certificate bytes.
     * Base64.DEFAULT ends its output with a newline, which is why the MD5 part needs no explicit
     * "\n" before it.
     */
    private static String describeSignature(Signature sig) {
        byte[] bytes = sig.toByteArray();

        return sha1Base64(bytes) + md5Hex(bytes) + "\n" +
                sha1Hex(bytes) + "\n" +
                sha256Hex(bytes);
    }

    public static String buildFileName(AppDetail appDetail) {
        if (appDetail == null) return null;

        // Argument 5, the configured separator, is placed between name, package, version code and
        // version name. With "_" this gives, for example, "Notes_com.example.notes_42_1.0".
        // Locale.US keeps the %d digits in ASCII.
        return String.format(Locale.US,
                "%1$s%5$s%2$s%5$s%3$d%5$s%4$s",
                        appDetail.appName,
                        appDetail.packageName,
                        appDetail.versionCode,
                        appDetail.versionName,
                        AppSettings.getInstance().getFileNameSeparator()
        );
    }

    /**
     * Maps an installer package name to a store label. A null or unknown installer gives null, not
     * "--".
     */
    public static String getStoreName(String installerStore) {
        if (installerStore == null) return null;
        switch (installerStore) {
            case "com.android.vending":
                return "Play Store";
            case "com.amazon.venezia":
                return "Amazon Store";
            case "com.sec.android.app.samsungapps":
                return "SamSung Store";
            case "com.baidu.androidstore":
                return "BaiDu";
            case "cm.aptoide.pt":
                return "Aptoide";
            case "com.dragon.android.mobomarket":
                return "Mobo";
            case "com.huawei.appmarket":
                return "Huawei";
            case "com.jallevia.myapk.fwa":
                return "My APK Installer";
            default:
                return null;
        }
    }

    /**
     * Formats bytes as colon-separated uppercase hex pairs, so {0x0A, (byte)0xFF} gives "0A:FF". A
     * null array gives "--".
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) return "--";

        StringBuilder r = new StringBuilder(bytes.length * 3 - 1);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) r.append(":");
            // The byte is sign-extended, but each nibble is masked with 0xf, so (byte)0xFF gives
            // -1 and ((-1 >> 4) & 0xf) is 15, which prints as "F".
            int b = bytes[i];
            r.append(HEX_DIGITS[(b >> 4) & 0xf]);
            r.append(HEX_DIGITS[b & 0xf]);
        }

        return r.toString();
    }

    /**
     * Joins the feature names one per line, writing "***" for a null entry and "--" for a null or
     * empty array. A feature whose name is null, such as an OpenGL ES version entry, is appended
     * as the text "null".
     */
    public static String joinFeatureNames(FeatureInfo[] features) {
        StringBuilder builder = new StringBuilder();
        if (features == null || features.length <= 0)
            return "--";

        for (FeatureInfo info : features) {
            builder.append(info == null ? "***" : info.name);
            builder.append("\n");
        }
        // Drops the newline that follows the last entry. The array is known to be non-empty here,
        // so that newline exists.
        builder.deleteCharAt(builder.length() - 1);

        return builder.toString();
    }

    /**
     * Same one-name-per-line join as joinFeatureNames, applied to instrumentation entries.
     */
    public static String joinInstrumentationNames(InstrumentationInfo[] instrumentations) {
        StringBuilder builder = new StringBuilder();
        if (instrumentations == null || instrumentations.length <= 0)
            return "--";

        for (InstrumentationInfo info : instrumentations) {
            builder.append(info == null ? "***" : info.name);
            builder.append("\n");
        }
        builder.deleteCharAt(builder.length() - 1);

        return builder.toString();
    }

    /**
     * Same one-name-per-line join, applied to content provider entries.
     */
    public static String joinProviderNames(ProviderInfo[] providers) {
        StringBuilder builder = new StringBuilder();
        if (providers == null || providers.length <= 0)
            return "--";

        for (ProviderInfo info : providers) {
            builder.append(info == null ? "***" : info.name);
            builder.append("\n");
        }
        builder.deleteCharAt(builder.length() - 1);

        return builder.toString();
    }

    /**
     * Same one-name-per-line join, applied to service entries.
     */
    public static String joinServiceNames(ServiceInfo[] services) {
        StringBuilder builder = new StringBuilder();
        if (services == null || services.length <= 0)
            return "--";

        for (ServiceInfo info : services) {
            builder.append(info == null ? "***" : info.name);
            builder.append("\n");
        }
        builder.deleteCharAt(builder.length() - 1);

        return builder.toString();
    }

    /**
     * Joins each Signature's toString() text one per line, with "***" for null entries and "--"
     * for a null or empty array.
     */
    public static String joinSignatures(Signature[] signatures) {
        StringBuilder builder = new StringBuilder();

        if (signatures == null || signatures.length <= 0)
            return "--";

        for (Signature signature : signatures) {
            builder.append(signature == null ? "***" : signature.toString());
            builder.append("\n");
        }
        builder.deleteCharAt(builder.length() - 1);

        return builder.toString();
    }

    /**
     * Null elements are appended as the text "null", and a null or empty array gives "--".
     */
    public static String joinStrings(String[] strings) {
        StringBuilder builder = new StringBuilder();
        if (strings == null || strings.length <= 0)
            return "--";

        for (String str : strings) {
            builder.append(str);
            builder.append("\n");
        }
        builder.deleteCharAt(builder.length() - 1);

        return builder.toString();
    }

    /**
     * Returns a new list of the elements of oldArray not equal to any element of newArray, keeping
     * the original order. An empty newArray gives a copy of oldArray, and an empty oldArray with a
     * non-empty newArray gives null rather than an empty list.
     */
    public static <T> List<T> difference(T[] oldArray, T[] newArray) {
        if (newArray == null || newArray.length < 1) {
            return new ArrayList<>(Arrays.asList(oldArray));
        }
        if (oldArray == null || oldArray.length < 1) {
            return null;
        }
        List<T> old = new ArrayList<>(Arrays.asList(oldArray));
        List<T> newList = new ArrayList<>(Arrays.asList(newArray));

        old.removeAll(newList);

        return old;
    }

    /**
     * Compares with equals and skips null entries, so a search for null never matches.
     */
    public static boolean contains(Object[] array, Object value) {
        if (array == null || array.length < 1) return false;

        for (Object anArray : array) {
            if (anArray != null && anArray.equals(value))
                return true;
        }

        return false;
    }

    /**
     * Builds an array of names in the same order as the input, and returns null for a null or
     * empty array.
     */
    public static String[] getActivityNames(ActivityInfo[] activities) {
        if (activities == null || activities.length <= 0) return null;

        String[] result = new String[activities.length];
        for (int i = 0; i < activities.length; i++) {
            result[i] = activities[i].name;
        }

        return result;
    }

    /**
     * Returns null only when no AssetManager could be created. The cookie from registerAssetPath
     * selects the APK whose manifest is opened.
     */
    private static XmlResourceParser openManifestParser(File apk) throws IOException {
        Object assets = newAssetManager();
        if (assets == null) {
            return null;
        }

        int cookie = registerAssetPath(apk, assets);
        return ((AssetManager) assets).openXmlResourceParser(cookie, "AndroidManifest.xml");
    }

    /**
     * Creates a fresh AssetManager by reflection and returns null if any of the caught exceptions
     * occurs.
     */
    private static Object newAssetManager() {
        Object assetManager = null;
        try {
            assetManager = Class.forName("android.content.res.AssetManager").newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return assetManager;
    }

    /**
     * Maps the codes produced by verifySignatures (1 debug, 10 release) to short labels; any other
     * value gives "Ukn".
     */
    public static String getBuildTypeName(int buildType) {
        switch (buildType) {
            case 1:
                return "Deb";
            case 10:
                return "Rel";
            default:
                return "Ukn";
        }
    }

    /**
     * "SHA" is the standard JCA alias for SHA-1, and the digest is returned Base64-encoded with a
     * "Hash: " prefix.
     */
    private static String sha1Base64(byte[] bytes) {
        try {
            java.security.MessageDigest sha1 = java.security.MessageDigest.getInstance("SHA");
            sha1.update(bytes);
            return "Hash: " + Base64.encodeToString(sha1.digest(), Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            return "Hash: --";
        }
    }

    /**
     * Same one-name-per-line join, applied to activity entries.
     */
    public static String joinActivityNames(ActivityInfo[] activities) {
        StringBuilder builder = new StringBuilder();
        if (activities == null || activities.length <= 0)
            return "--";

        for (ActivityInfo info : activities) {
            builder.append(info == null ? "***" : info.name);
            builder.append("\n");
        }
        builder.deleteCharAt(builder.length() - 1);

        return builder.toString();
    }

    /**
     * Splits the DN on commas and each part on "=", keeping only parts that split into exactly two
     * pieces. A later duplicate key overwrites an earlier one.
     */
    private static boolean isAndroidDebugCert(String subjectDN) {
        String[] subjectSplits = subjectDN.split(",");

        Map<String, String> infos = new HashMap<>();
        for (String sub : subjectSplits) {
            if (sub == null) continue;
            String[] infoArray = sub.trim().split("=");
            if (infoArray.length == 2) {
                // store the information
                infos.put(infoArray[0], infoArray[1]);
            }
        }
        // All three fields must match exactly, so "CN=Android Debug,O=Android,C=US" is true, while
        // a subject that adds OU=Android still passes because the extra keys are ignored.
        return "Android Debug".equals(infos.get("CN"))
                && "Android".equals(infos.get("O"))
                && "US".equals(infos.get("C"));
    }

    /**
     * Sorts the array in place by name and returns the same array. An entry that is null or has a
     * null name compares as equal to any other entry.
     */
    public static InstrumentationInfo[] sortInstrumentations(InstrumentationInfo[] instrumentations) {
        if (instrumentations == null) return null;
        Arrays.sort(instrumentations, new Comparator<InstrumentationInfo>() {
            @Override
            public int compare(InstrumentationInfo lhs, InstrumentationInfo rhs) {
                if (lhs == null || lhs.name == null || rhs == null || rhs.name == null)
                    return 0;

                return lhs.name.compareTo(rhs.name);
            }
        });

        return instrumentations;
    }

    /**
     * Builds an array of provider names in input order, and returns null for a null or empty
     * input.
     */
    public static String[] getProviderNames(ProviderInfo[] providers) {
        if (providers == null || providers.length <= 0) return null;

        String[] result = new String[providers.length];
        for (int i = 0; i < providers.length; i++) {
            result[i] = providers[i].name;
        }

        return result;
    }

    /**
     * Builds an array of service names in input order, and returns null for a null or empty input.
     */
    public static String[] getServiceNames(ServiceInfo[] services) {
        if (services == null || services.length <= 0) return null;

        String[] result = new String[services.length];
        for (int i = 0; i < services.length; i++) {
            result[i] = services[i].name;
        }

        return result;
    }

    /**
     * Builds one describeSignature text per signature, in input order. If getInstance throws, the
     * loop stops and the remaining slots stay null.
     */
    public static String[] getSignatureHashes(Signature[] signatures) {
        if (signatures == null || signatures.length < 1) return null;

        String[] hashes = new String[signatures.length];
        int i = 0;
        try {
            for (Signature sig : signatures) {
                java.security.MessageDigest sha1 = java.security.MessageDigest.getInstance("SHA");
                sha1.update(sig.toByteArray());
                hashes[i++] = describeSignature(sig);
            }
        } catch (NoSuchAlgorithmException ignored) {
        }

        return hashes;
    }

    /**
     * Sorts in place in natural String order and returns the same array.
     */
    public static String[] sortStrings(String[] strings) {
        if (strings == null) return null;
        Arrays.sort(strings);

        return strings;
    }

    /**
     * Works like getSdkName, except that it first rebuilds the map if the field is null.
     */
    public static String getSdkNameOrInit(int sdkInt) {
        if (versionNames == null) versionNames = createVersionNames();
        String result = versionNames.get(sdkInt);
        return result == null ? "--" : result;
    }

    /**
     * Produces the MD5 digest as colon-separated hex with an "MD5: " prefix, or "MD5: --" when the
     * algorithm is unavailable.
     */
    private static String md5Hex(byte[] bytes) {
        try {
            java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
            md5.update(bytes);
            return "MD5: " + toHexString(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            return "MD5: --";
        }
    }

    /**
     * Sorts the array in place by name and returns the same array, with the same null handling as
     * sortInstrumentations.
     */
    public static ActivityInfo[] sortActivities(ActivityInfo[] activities) {
        if (activities == null) return null;
        Arrays.sort(activities, new Comparator<ActivityInfo>() {
            @Override
            public int compare(ActivityInfo lhs, ActivityInfo rhs) {
                if (lhs == null || lhs.name == null || rhs == null || rhs.name == null)
                    return 0;

                return lhs.name.compareTo(rhs.name);
            }
        });

        return activities;
    }

    /**
     * Sorts providers in place by name, with the same null handling as sortInstrumentations.
     */
    public static ProviderInfo[] sortProviders(ProviderInfo[] providers) {
        if (providers == null) return null;
        Arrays.sort(providers, new Comparator<ProviderInfo>() {
            @Override
            public int compare(ProviderInfo lhs, ProviderInfo rhs) {
                if (lhs == null || lhs.name == null || rhs == null || rhs.name == null)
                    return 0;

                return lhs.name.compareTo(rhs.name);
            }
        });

        return providers;
    }

    /**
     * Sorts services in place by name, with the same null handling as sortInstrumentations.
     */
    public static ServiceInfo[] sortServices(ServiceInfo[] services) {
        if (services == null) return null;
        Arrays.sort(services, new Comparator<ServiceInfo>() {
            @Override
            public int compare(ServiceInfo lhs, ServiceInfo rhs) {
                if (lhs == null || lhs.name == null || rhs == null || rhs.name == null)
                    return 0;

                return lhs.name.compareTo(rhs.name);
            }
        });

        return services;
    }

    /**
     * Builds an array of each Signature's toString() text, and returns null for a null or empty
     * input.
     */
    public static String[] getSignatureStrings(Signature[] signatures) {
        if (signatures == null || signatures.length <= 0) return null;

        String[] result = new String[signatures.length];
        for (int i = 0; i < signatures.length; i++) {
            result[i] = signatures[i].toString();
        }

        return result;
    }

    /**
     * Produces the SHA-1 digest as colon-separated hex with a "SHA1: " prefix.
     */
    private static String sha1Hex(byte[] bytes) {
        try {
            java.security.MessageDigest sha1 = java.security.MessageDigest.getInstance("SHA");
            sha1.update(bytes);
            return "SHA1: " + toHexString(sha1.digest());
        } catch (NoSuchAlgorithmException e) {
            return "SHA1: --";
        }
    }

    /**
     * Requests the digest by the name "SHA256". If no provider accepts that name, the result is
     * "SHA-256: --".
     */
    private static String sha256Hex(byte[] bytes) {
        try {
            java.security.MessageDigest sha256 = java.security.MessageDigest.getInstance("SHA256");
            sha256.update(bytes);
            return "SHA-256: " + toHexString(sha256.digest());
        } catch (NoSuchAlgorithmException e) {
            return "SHA-256: --";
        }
    }
}
