/*
 * A BitBuffer whose capacity is fixed at 65536 entries.
 */
package unnamed;

/*
 * 继承自 `BitBuffer` 类，缓冲区大小固定为 65536。
 */
public final class PendingBuffer extends BitBuffer {

    public PendingBuffer() {
        super(65536);
    }
}
