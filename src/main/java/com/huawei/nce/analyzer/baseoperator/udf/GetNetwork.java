package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import org.apache.commons.lang.StringUtils;
import org.apache.spark.sql.api.java.UDF2;

@TQLOperator(name = "NIGetNetwork", type = OperatorType.SPARK)
public class GetNetwork implements Constant, UDF2<String, Integer, String> {
    /**
     * 序列化UID
     */
    private static final long serialVersionUID = -2561490997261764017L;

    /**
     * MASK[n] has the top n of 32 bits set, so the prefix length is the index; MASK[0] clears the
     * whole address.
     */
    private static final long[] MASK = { 0x0, 0x80000000L, 0xc0000000L, 0xe0000000L, 0xf0000000L, 0xf8000000L, 0xfc000000L,
            0xfe000000L, 0xff000000L, 0xff800000L, 0xffc00000L, 0xffe00000L, 0xfff00000L, 0xfff80000L, 0xfffc0000L,
            0xfffe0000L, 0xffff0000L, 0xffff8000L, 0xffffc000L, 0xffffe000L, 0xfffff000L, 0xfffff800L, 0xfffffc00L,
            0xfffffe00L, 0xffffff00L, 0xffffff80L, 0xffffffc0L, 0xffffffe0L, 0xfffffff0L, 0xfffffff8L, 0xfffffffcL,
            0xfffffffeL, 0xffffffffL };

    @Override
    public String call(String ip, Integer mask) {
        // A prefix length outside 0 to 32 yields an empty string instead of an address.
        if (mask >= 0 && mask <= 32) {
            return convertIpToString(MASK[mask] & ipToNumber(ip));
        }
        return "";
    }

    public static Long ipToNumber(String ip) {
        if (StringUtils.isBlank(ip)) {
            return 0L;
        } else {
            String[] strs = ip.split("\\.");
            long value = 0;
            for (String str : strs) {
                value = (value << 8) + Long.parseLong(str);
            }
            return value;
        }
    }

    public static String convertIpToString(Long ipaddr) {

        // Divides by 2^24, 2^16 and 2^8 after removing the higher parts; 3232235776 splits into
        // 192, 168, 1 and 0.
        long fourthOctet = ipaddr % 256;
        long firstOctet = (ipaddr - fourthOctet) / 16777216L; // 2^24
        long secondOctet = (ipaddr - (16777216L * firstOctet) - fourthOctet) / 65536; // 2^16
        long thirdOctet = (ipaddr - (16777216L * firstOctet) - (65536 * secondOctet) - fourthOctet) / 256; // 2^8

        return firstOctet + "." + secondOctet + "." + thirdOctet + "." + fourthOctet;
    }
}
