/*
 * Rotates the top n values of the merged argument stack by j places, where j is the top value and
 * n the one beneath it; both are rounded and removed before the rotation.
 */
package com.sun.pdfview.function.cmds;

import java.util.List;

public class RollCmd extends PSCmd {
    RollCmd(List<Double> cmdArguments) {
        super(cmdArguments);
    }

    @Override
    public List<Double> exec(List<Double> stack) {
        List<Double> argsList = prepareArgumentList(stack);
        if (argsList == null)
            throw new IllegalStateException("Roll command arguments are not specified");
        int size = argsList.size();
        if (size < 2) {
            throw new IllegalStateException("Invalid Roll command arguments size: "
                    + size);
        }
        int j = (int) Math.round(argsList.get(size - 1));
        int n = (int) Math.round(argsList.get(size - 2));
        List<Double> res = argsList.subList(0, size - 2);
        int s = res.size();
        // k is the slot where the rotated block starts; an n larger than the remaining stack makes
        // k negative and throws.
        int k = s - n;
        if (k < 0) {
            throw new IllegalArgumentException("invalid roll count "
                    + n
                    + "in stack of "
                    + s + "elements");
        }
        // A zero count leaves the stack as it is and also keeps getRelativeIndex() from taking a
        // remainder by zero.
        if (n == 0) {
            return res;
        }
        Double[] r = new Double[n];
        for (int l = 0; l < n; l++) {
            // New slot l takes the old value from slot (l - j) mod n. Example: [7, 8, 9, 3, 1]
            // gives n 3, j 1 and k 0; slot 0 takes 9, slot 1 takes 7 and slot 2 takes 8, so the
            // result is [9, 7, 8].
            r[l] =  res.get(k + getRelativeIndex(-j + l, n));
        }
        // The values were copied out first, so writing them back cannot overwrite one that is
        // still to be read.
        for (int l = 0; l < n; l++) {
            res.set(k + l, r[l]);
        }

        return res;
    }


    /**
     * Получение относительныго индекса по модулю n
     *
     * @param j индекс
     * @param n модуль
     * @return значение [0..n)
     */
    private static int getRelativeIndex(int j, int n) {
        // Java's remainder keeps the sign of j, so -1 % 3 is -1, which the loop raises to 2.
        int res = j % n;
        while (res < 0) {
            res += n;
        }
        return res;
    }

}
