package com.evronex.icrypt.utility;

import java.util.List;

public class Utility {
    /**
     * Title of a conversation with no name: "Ann", "Ann and Bob", "Ann, Bob and Carl"; "" for none.
     */
    public static String groupConversationMembers(List<String> displayNames) {
        StringBuilder sb = new StringBuilder();
        int n = displayNames.size();
        for (int i = 0; i < n; i++) {
            if (i > 0)
                sb.append(i == n - 1 ? " and " : ", ");
            sb.append(displayNames.get(i));
        }
        return sb.toString();
    }
}
