/*
 * Builds a Huffman tree from the text's own character counts, then joins the code of each
 * character in text order. Counts are kept in a TreeMap, and the queue merges the two lowest nodes
 * until one root remains. assign then walks the tree, giving left edges 0 and right edges 1.
 */
package com.h3c.bigdata.gop.websocket.util;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;

/**
 * 哈夫曼编码器,按文本自身的字符频率构建哈夫曼树,将文本编码为由'0'和'1'组成的字符串
 */
public class HuffmanEncoder {

    private final String text;

    public HuffmanEncoder(String text) {
        this.text = text;
    }

    /**
     * Ties are broken by the smallest character under each node, so the same text always gives the
     * same bits. A text of one distinct character gets one bit, "0", per character.
     *
     * @return the code of the text
     */
    public String encode() {
        Map<Character, Integer> frequencies = new TreeMap<>();
        for (char c : text.toCharArray()) {
            frequencies.merge(c, 1, Integer::sum);
        }
        PriorityQueue<Node> queue = new PriorityQueue<>();
        frequencies.forEach((symbol, frequency) -> queue.add(new Node(symbol, frequency, null, null)));
        // For "abc", a and b merge first into a node labelled a with count 2. Then c, with count
        // 1, is polled before that node and becomes the left child, giving c=0, a=10, b=11 and the
        // result "10110".
        while (queue.size() > 1) {
            Node left = queue.poll();
            Node right = queue.poll();
            // Each character lies in exactly one subtree, so no two queued nodes share a symbol
            // and the queue order is total.
            queue.add(new Node((char) Math.min(left.symbol, right.symbol),
                    left.frequency + right.frequency, left, right));
        }

        Map<Character, String> codes = new HashMap<>();
        // Empty text leaves the queue empty, so poll gives null, assign returns at once, and the
        // result is empty.
        assign(queue.poll(), "", codes);
        StringBuilder bits = new StringBuilder();
        for (char c : text.toCharArray()) {
            bits.append(codes.get(c));
        }
        return bits.toString();
    }

    private static void assign(Node node, String prefix, Map<Character, String> codes) {
        if (node == null) {
            return;
        }
        // Nodes are built with both children or with none, so a null left child marks a leaf.
        if (node.left == null) {
            codes.put(node.symbol, prefix.isEmpty() ? "0" : prefix);
            return;
        }
        assign(node.left, prefix + '0', codes);
        assign(node.right, prefix + '1', codes);
    }

    private static final class Node implements Comparable<Node> {

        /**
         * 叶子节点的字符,非叶子节点为其子树中最小的字符
         */
        private final char symbol;

        private final int frequency;

        private final Node left;

        private final Node right;

        private Node(char symbol, int frequency, Node left, Node right) {
            this.symbol = symbol;
            this.frequency = frequency;
            this.left = left;
            this.right = right;
        }

        @Override
        public int compareTo(Node o) {
            return frequency != o.frequency ? Integer.compare(frequency, o.frequency) : Character.compare(symbol, o.symbol);
        }
    }
}
