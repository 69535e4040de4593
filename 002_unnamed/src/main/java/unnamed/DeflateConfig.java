/*
 * Tuning tables for a Deflate compressor, indexed by compression level 0 to 9, so each array holds
 * ten entries and level 0 maps to storing without compression.
 */
package unnamed;

// Deflate 各压缩级别（0-9）的配置表
public interface DeflateConfig {

    /**
     * Evaluates to 65531, the smaller of the two bounds.
     */
    int MAX_STORED_BLOCK = Math.min(65535, 65531);
    
    // 匹配长度达到此值后减少延迟匹配的查找
    int[] GOOD_LENGTHS = {0, 4, 4, 4, 4, 8, 8, 8, 32, 32};

    // 匹配长度超过此值后不再做延迟匹配
    int[] MAX_LAZY = {0, 4, 5, 6, 4, 16, 16, 32, 128, 258};

    // 匹配长度达到此值后停止查找
    int[] NICE_LENGTHS = {0, 8, 16, 32, 16, 32, 128, 128, 258, 258};

    // 哈希链的最大查找次数
    int[] MAX_CHAINS = {0, 4, 8, 32, 16, 32, 128, 256, 1024, 4096};

    // 压缩方式：0 存储，1 快速，2 慢速
    int[] FUNCTION_TYPES = {0, 1, 1, 1, 1, 2, 2, 2, 2, 2};
}
