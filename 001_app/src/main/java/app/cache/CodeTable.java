/*
 * Holds pixel rows and a colour limit, derives a code size in bits clamped to 2..8, and builds an
 * OctreeNode root that is given this table.
 */
package app.cache;

final class CodeTable {

    int[][] rows;

    int maxValue;

    int[] values;

    OctreeNode root;

    // Размер кода в битах
    int bitCount;

    int cursor;
    int nodeCount;

    CodeTable(int[][] pixels, int maxColors) {
        this.rows = pixels;
        this.maxValue = maxColors;

        // Вычисление размера кода
        int i = maxColors;
        // Each pass quarters i, so 256 colours yields bitCount 6, then 5 after the decrement.
        for (bitCount = 1; i != 0; bitCount++) i /= 4;
        if (bitCount > 1) bitCount--;
        if (bitCount > 8) bitCount = 8;
        else if (bitCount < 2) bitCount = 2;

        // Создание таблицы поиска
        root = new OctreeNode(this);
    }
}
