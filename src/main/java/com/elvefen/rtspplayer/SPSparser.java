/*
 * Reads the picture width and height from an H.264 sequence parameter set that starts with its NAL
 * header byte. The bytes are expanded into one int per bit, most significant first. A one-element
 * index array acts as a cursor shared by get_u, get_ue, get_se and skip_u. Because of that shared
 * cursor, every field up to the cropping offsets must be read or skipped in bitstream order, even
 * when its value is discarded.
 */
package com.elvefen.rtspplayer;

class SPSparser {

    public static final String LOG_TAG = "RtspPlayer-SPSparser";

    public int[] getWidthAndHeight(byte[] bSPS)
    {
        // Byte 0xA0 becomes 1,0,1,0,0,0,0,0.
        int[] SPSBitArray = new int[bSPS.length * 8];
        for (int i=0; i<bSPS.length; i++)
        {
            SPSBitArray[(i * 8) + 7] = bSPS[i] & 1;
            SPSBitArray[(i * 8) + 6] = (bSPS[i] & 2) >> 1;
            SPSBitArray[(i * 8) + 5] = (bSPS[i] & 4) >> 2;
            SPSBitArray[(i * 8) + 4] = (bSPS[i] & 8) >> 3;
            SPSBitArray[(i * 8) + 3] = (bSPS[i] & 16) >> 4;
            SPSBitArray[(i * 8) + 2] = (bSPS[i] & 32) >> 5;
            SPSBitArray[(i * 8) + 1] = (bSPS[i] & 64) >> 6;
            SPSBitArray[i * 8] = (bSPS[i] & 128) >> 7;
        }

        int[] index = new int[1];
        index[0] = 0;

        skip_u(index, 8); // forbidden_zero_bit + nal_ref_idc + nal_unit_type

        int profile_idc = get_u(SPSBitArray, index, 8);

        skip_u(index, 16); // constraint_set0_flag + constraint_set1_flag + constraint_set2_flag + constraint_set3_flag + constraint_set4_flag + constraint_set5_flag + reserved_zero_2bits + level_idc

        get_ue(SPSBitArray, index); // seq_parameter_set_id

        int chroma_format_idc = 1; // 4:2:0 unless the SPS says otherwise
        // Only these profiles carry the chroma format, bit depth and scaling matrix fields; for
        // any other profile chroma_format_idc stays 1.
        if (profile_idc == 100 ||
                profile_idc == 110 ||
                profile_idc == 122 ||
                profile_idc == 244 ||
                profile_idc == 44  ||
                profile_idc == 83  ||
                profile_idc == 86  ||
                profile_idc == 118)
        {
            chroma_format_idc = get_ue(SPSBitArray, index);
            if (chroma_format_idc == 3) {
                get_u(SPSBitArray, index, 1); // separate_colour_plane_flag
            }

            get_ue(SPSBitArray, index); // bit_depth_luma_minus8
            get_ue(SPSBitArray, index); // bit_depth_chroma_minus8
            get_u(SPSBitArray, index, 1); // qpprime_y_zero_transform_bypass_flag
            int seq_scaling_matrix_present_flag = get_u(SPSBitArray, index, 1);
            if (seq_scaling_matrix_present_flag == 1)
            {
                // Eight lists, or twelve for 4:4:4; the first six are 4x4 lists with 16 entries,
                // the rest 8x8 lists with 64.
                int[] seq_scaling_list_present_flag = new int[(chroma_format_idc != 3) ? 8 : 12];
                for (int i=0; i<((chroma_format_idc != 3) ? 8 : 12); i++)
                {
                    seq_scaling_list_present_flag[i] = get_u(SPSBitArray, index, 1);
                    if (seq_scaling_list_present_flag[i] == 1)
                    {
                        // scaling_list(): 16 entries for the 4x4 lists, 64 for the 8x8 ones
                        int lastScale = 8;
                        int nextScale = 8;
                        for (int j=0; j<((i < 6) ? 16 : 64); j++)
                        {
                            // Once nextScale is 0 the list holds no more delta_scale values, so
                            // the remaining iterations read nothing.
                            if (nextScale != 0)
                                nextScale = (lastScale + get_se(SPSBitArray, index) + 256) % 256; // delta_scale
                            lastScale = (nextScale == 0) ? lastScale : nextScale;
                        }
                    }
                }
            }
        }

        get_ue(SPSBitArray, index); // log2_max_frame_num_minus4

        int pic_order_cnt_type = get_ue(SPSBitArray, index);
        // Each picture order count type is followed by its own fields; type 2 has none.
        if (pic_order_cnt_type == 0)
            get_ue(SPSBitArray, index); // log2_max_pic_order_cnt_lsb_minus4

        else if (pic_order_cnt_type == 1)
        {
            get_u(SPSBitArray, index, 1); // delta_pic_order_always_zero_flag
            get_se(SPSBitArray, index); // offset_for_non_ref_pic
            get_se(SPSBitArray, index); // offset_for_top_to_bottom_field

            int num_ref_frames_in_pic_order_cnt_cycle = get_ue(SPSBitArray, index);
            int[] offset_for_ref_frame = new int[num_ref_frames_in_pic_order_cnt_cycle];
            for (int i=0; i<num_ref_frames_in_pic_order_cnt_cycle; i++)
            {
                offset_for_ref_frame[i] = get_ue(SPSBitArray, index);
            }
        }

        get_ue(SPSBitArray, index); // num_ref_frames
        get_u(SPSBitArray, index, 1); // gaps_in_frame_num_value_allowed_flag

        // finally the width and height
        int pic_width_in_mbs_minus1 = get_ue(SPSBitArray, index);
        int pic_height_in_map_units_minus1 = get_ue(SPSBitArray, index);

        int frame_mbs_only_flag = get_u(SPSBitArray, index, 1);
        if (frame_mbs_only_flag == 0)
            get_u(SPSBitArray, index, 1); // mb_adaptive_frame_field_flag
        get_u(SPSBitArray, index, 1); // direct_8x8_inference_flag
        int[] frame_crop_offset = new int[4]; // left, right, top, bottom
        if (get_u(SPSBitArray, index, 1) == 1) // frame_cropping_flag
        {
            for (int i=0; i<4; i++)
                frame_crop_offset[i] = get_ue(SPSBitArray, index);
        }

        // A map unit is a field pair of macroblocks when the frames are not all frame macroblocks,
        // and the crop offsets count in chroma samples.
        int crop_unit_x = (chroma_format_idc == 1 || chroma_format_idc == 2) ? 2 : 1;
        // When frame_mbs_only_flag is 0 a map unit is two macroblock rows, so the height and the
        // vertical crop unit both double.
        int crop_unit_y = ((chroma_format_idc == 1) ? 2 : 1) * (2 - frame_mbs_only_flag);
        // For 1920x1080 4:2:0 progressive, the width is 120*16 = 1920 with no crop, and the height
        // is 68*16 = 1088 minus a bottom crop of 4 times crop_unit_y 2, giving 1080.
        int width = (pic_width_in_mbs_minus1 + 1) * 16 - crop_unit_x * (frame_crop_offset[0] + frame_crop_offset[1]);
        int height = (2 - frame_mbs_only_flag) * (pic_height_in_map_units_minus1 + 1) * 16
                - crop_unit_y * (frame_crop_offset[2] + frame_crop_offset[3]);

        return new int[] {width, height};
    }

    /**
     * Reads length bits as an unsigned big-endian number and moves the cursor past them; bits
     * 1,0,1 give 5.
     */
    private int get_u(int[] SPSBitArray, int[] index, int length)
    {
        int value = 0;

        for (int i=0; i<length; i++)
        {
            if (SPSBitArray[index[0] + i] == 1)
                value += (int)Math.pow(2, length - i - 1);
        }

        index[0] += length;

        return value;
    }

    /**
     * Decodes an Exp-Golomb code: count the leading zeros, skip the 1, read that many bits and add
     * 2^zeros - 1. Bits 0,0,1,1,1 give 3 + 3 = 6 and move the cursor by 5, while a lone 1 gives 0.
     * If no 1 remains, the scan throws ArrayIndexOutOfBoundsException, which getWidthAndHeight
     * does not catch.
     */
    private int get_ue(int[] SPSBitArray, int[] index)
    {
        int zeroCount = 0;
        int value = 0;

        for (int i=0; SPSBitArray[index[0] + i]!=1; i++)
            zeroCount++;

        for (int i=0; i<zeroCount; i++)
        {
            if (SPSBitArray[index[0] + zeroCount + 1 + i] == 1)
                value += (int)Math.pow(2, zeroCount - i - 1);
        }

        value += ((int)Math.pow(2, zeroCount) - 1);

        index[0] = index[0] + 2 * zeroCount + 1;

        return value;
    }

    /**
     * Maps code k to alternating signs: 0, 1, 2, 3, 4 become 0, 1, -1, 2, -2.
     */
    private int get_se(int[] SPSBitArray, int[] index)
    {
        int ue = get_ue(SPSBitArray, index);
        return (int)Math.pow(-1, ue + 1) * (int)Math.ceil(ue / 2.0);
    }

    /**
     * Moves the cursor past length bits without reading them.
     */
    private void skip_u(int[] index, int length)
    {
        index[0] += length;
    }

}
