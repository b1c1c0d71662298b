// Stand-in for top.zibin.luban.CompressionPredicate of the Luban image compression library (1.1.x),
// which no Maven registry serves. Only what this project calls.
package top.zibin.luban;

/**
 * 返回 false 的文件不压缩，原样交给 onSuccess
 */
public interface CompressionPredicate {
    boolean apply(String path);
}
