/*
 * Translates an RTP payload type number into a codec name string. The static numbers 0 to 34 get
 * the name listed for them, or "undefined" where none is listed. 96 gets "dynamic", and every
 * other value falls back to "undefined".
 */
package com.elvefen.rtspplayer;

public class MediaEncodingNames {
    /**
     * Initial encodingName of both descriptors in MediaDescriptor, kept distinct from UNDEFINED,
     * which the lookup returns for a number with no name.
     */
    public static final String ENCODING_NAME_NOT_SET = "none";
    public static final String ENCODING_NAME_UNDEFINED = "undefined";

    public static final String ENCODING_NAME_PCMU = "PCMU";
    public static final String ENCODING_NAME_1016 = "1016";
    public static final String ENCODING_NAME_G721 = "G721";
    public static final String ENCODING_NAME_GSM = "GSM";
    public static final String ENCODING_NAME_DVI4 = "DVI4";
    public static final String ENCODING_NAME_LPC = "LPC";
    public static final String ENCODING_NAME_PCMA = "PCMA";
    public static final String ENCODING_NAME_G722 = "G722";
    public static final String ENCODING_NAME_L16 = "L16";
    public static final String ENCODING_NAME_MPA = "MPA";
    public static final String ENCODING_NAME_G728 = "G728";
    public static final String ENCODING_NAME_CELB = "CelB";
    public static final String ENCODING_NAME_JPEG = "JPEG";
    public static final String ENCODING_NAME_NV = "nv";
    public static final String ENCODING_NAME_H261 = "H261";
    public static final String ENCODING_NAME_MPV = "MPV";
    public static final String ENCODING_NAME_MP2T = "MP2T";
    /**
     * Returned only for payload type 96; since this is not a codec name, a supported-format check
     * on it fails unless another name is stored through setEncodingParams.
     */
    public static final String ENCODING_NAME_DYNAMIC = "dynamic";


    /**
     * Never produced by the lookup; it is the name the video support check in MediaDescriptor
     * compares against.
     */
    public static final String ENCODING_NAME_H264 = "H264";


    /**
     * Every case assigns and breaks, so there is no fall-through, and the result is always one of
     * the constants above. For example, 8 gives "PCMA", 26 gives "JPEG", and 35, 97 and -1 all
     * give "undefined".
     */
    public static String getEncondingNameByMediaFormat(int mediaFormat) {
        String ret = ENCODING_NAME_UNDEFINED;

        switch (mediaFormat) {
            case 0:
                ret = ENCODING_NAME_PCMU;
                break;

            case 1:
                ret = ENCODING_NAME_1016;
                break;

            case 2:
                ret = ENCODING_NAME_G721;
                break;

            case 3:
                ret = ENCODING_NAME_GSM;
                break;

            case 4:
                // Numbers inside the listed range with no name return "undefined" explicitly,
                // which has the same effect as the default branch.
                ret = ENCODING_NAME_UNDEFINED;
                break;

            case 5:
                // 5 and 6 both map to DVI4, as 10 and 11 both map to L16 below, so the returned
                // name alone does not tell these numbers apart.
                ret = ENCODING_NAME_DVI4;
                break;

            case 6:
                ret = ENCODING_NAME_DVI4;
                break;

            case 7:
                ret = ENCODING_NAME_LPC;
                break;

            case 8:
                ret = ENCODING_NAME_PCMA;
                break;

            case 9:
                ret = ENCODING_NAME_G722;
                break;

            case 10:
                ret = ENCODING_NAME_L16;
                break;

            case 11:
                ret = ENCODING_NAME_L16;
                break;

            case 12:
                ret = ENCODING_NAME_UNDEFINED;
                break;

            case 13:
                ret = ENCODING_NAME_UNDEFINED;
                break;

            case 14:
                ret = ENCODING_NAME_MPA;
                break;

            case 15:
                ret = ENCODING_NAME_G728;
                break;

            case 16:
                ret = ENCODING_NAME_UNDEFINED;
                break;

            case 17:
                ret = ENCODING_NAME_UNDEFINED;
                break;

            case 18:
                ret = ENCODING_NAME_UNDEFINED;
                break;

            case 19:
                ret = ENCODING_NAME_UNDEFINED;
                break;

            case 20:
                ret = ENCODING_NAME_UNDEFINED;
                break;

            case 21:
                ret = ENCODING_NAME_UNDEFINED;
                break;

            case 22:
                ret = ENCODING_NAME_UNDEFINED;
                break;

            case 23:
                ret = ENCODING_NAME_UNDEFINED;
                break;

            case 24:
                ret = ENCODING_NAME_UNDEFINED;
                break;

            case 25:
                ret = ENCODING_NAME_CELB;
                break;

            case 26:
                ret = ENCODING_NAME_JPEG;
                break;

            case 27:
                ret = ENCODING_NAME_UNDEFINED;
                break;

            case 28:
                ret = ENCODING_NAME_NV;
                break;

            case 29:
                ret = ENCODING_NAME_UNDEFINED;
                break;

            case 30:
                ret = ENCODING_NAME_UNDEFINED;
                break;

            case 31:
                ret = ENCODING_NAME_H261;
                break;

            case 32:
                ret = ENCODING_NAME_MPV;
                break;

            case 33:
                ret = ENCODING_NAME_MP2T;
                break;

            case 34:
                ret = ENCODING_NAME_UNDEFINED;
                break;

            case 96:
                ret = ENCODING_NAME_DYNAMIC;
                break;

            // Anything not listed, including negatives, 35 to 95 and 97 upward, keeps the initial
            // "undefined".
            default:
                break;
        }

        return ret;
    }
}
