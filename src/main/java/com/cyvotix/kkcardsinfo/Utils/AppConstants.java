package com.cyvotix.kkcardsinfo.Utils;

public class AppConstants {

    /**
     * The list the profile screen shows below the user's header.
     */
    public enum ProfileView {
        FRIENDS, CARDS, DECKS
    }

    /**
     * The form AuthActivity shows.
     */
    public enum ActionState {
        LOGIN, REGISTER, FORGOTPASSWORD
    }
}
