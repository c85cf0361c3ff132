package com.lorralix.meribee.rootview.roomview;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Shared by RoomActivity and its fragments. Java, so that Kotlin callers can use both the field
 * {@code isAdd} (RoomAddFragmentNew) and the method {@code isAdd()} (RoomAddFragment).
 */
public class RoomViewModel extends ViewModel {
    /** true: a new room is being added; false or null: the room of {@link #groupId} is edited. */
    public final MutableLiveData<Boolean> isAdd = new MutableLiveData<>();

    /** groupIdentifier of the room shown or edited. */
    public final MutableLiveData<String> groupId = new MutableLiveData<>();

    public MutableLiveData<Boolean> isAdd() {
        return isAdd;
    }
}
