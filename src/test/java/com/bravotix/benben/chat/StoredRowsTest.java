/*
 * Checks that rows written through the chat, main-info and people database managers come back as
 * written: a chat entry with an empty question list, a nick search across two owners, and a people
 * row after the open helper's upgrade step runs. Each test writes through a manager's
 * getInstance(app()) and reads back through the same manager.
 */
package com.bravotix.benben.chat;

import com.bravotix.benben.AppTest;
import com.bravotix.benben.greendao.entry.ChatEntry;
import com.bravotix.benben.greendao.entry.MainInfoBean;
import com.bravotix.benben.greendao.entry.PeopleEntry;
import com.bravotix.benben.greendao.utils.ChatDBManager;
import com.bravotix.benben.greendao.utils.MainDBManager;
import com.bravotix.benben.greendao.utils.MySQLiteOpenHelper;
import com.bravotix.benben.greendao.utils.PeopleDBManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Chat rows, chat heads and people as the DB managers store them and read them back. */
public class StoredRowsTest extends AppTest {
    @Test
    public void aQuestionFrameWithNoQuestionsComesBackEmpty() {
        ChatEntry entry = new ChatEntry();
        entry.setMsgId("q1");
        entry.setChatId(9);
        entry.setUserId(7);
        entry.setQslist(new ArrayList<>());
        // The entry is read back with the same chat id 9 and user id 7. getQslist() must return a
        // list, not null, or size() throws before the zero can be compared.
        ChatDBManager.getInstance(app()).insertUser(entry);
        assertEquals(0, ChatDBManager.getInstance(app()).queryUserList(9, 0, 7).get(0).getQslist().size());
    }

    @Test
    public void nickSearchKeepsToTheSavedOwner() {
        // The saved uid 7 is the owner the search should keep to. The same nick and uid 5 are then
        // inserted once for owner 7 and once for owner 8.
        app().getSharedPreferences("userEntry", 0).edit().putInt("uid", 7).commit();
        for (long owner : new long[]{7, 8}) {
            MainInfoBean bean = new MainInfoBean();
            bean.setUid(5);
            bean.setNick("小明");
            bean.setUserId(owner);
            MainDBManager.getInstance(app()).insertUser(bean, owner);
        }
        // The prefix 小 matches both rows, so only the owner filter can bring the count to one,
        // with user id 7.
        List<MainInfoBean> found = MainDBManager.getInstance(app()).queryMainUserbyNick("小");
        assertEquals(1, found.size());
        assertEquals(7, found.get(0).getUserId());
    }

    @Test
    public void peopleRowsOutliveASchemaUpgrade() {
        PeopleEntry people = new PeopleEntry();
        people.setPeopleid(5);
        people.setNick("小明");
        PeopleDBManager.getInstance(app()).insertUser(people);
        // A new helper on the people database runs onUpgrade from version 1 to 2 on the writable
        // database, and the row inserted before must still be found by peopleid 5.
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(app(), "benben_db_people", null);
        helper.onUpgrade(helper.getWritableDb(), 1, 2); // as an update raising the schema version runs it
        assertEquals("小明", PeopleDBManager.getInstance(app()).queryPoepleUser(5).getNick());
    }
}
