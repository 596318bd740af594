/*
 * Checks, directly on the beans, the priority rules the FAQ pages depend on: the names for 0, 5
 * and 10 with out-of-range values refused, a repeatable move to the highest priority, and answer
 * counts per priority. Each test makes a fresh question in the General category, owned by root, so
 * counts don't depend on other tests.
 */
package com.caucho.quercus.autofaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.caucho.quercus.TestContainer;
import com.caucho.quercus.category.Category;
import com.caucho.quercus.category.CategoryHome;
import com.caucho.quercus.user.User;
import com.caucho.quercus.user.UserHome;

import org.junit.Test;

/**
 * The rules the FAQ jobs rest on.
 */
public class AutofaqRulesTest {
  private static Question question()
    throws Exception
  {
    User root = ((UserHome) TestContainer.home("User")).findByEmail("root");
    Category section = ((CategoryHome) TestContainer.home("Category")).findByName("General");
    return ((QuestionHome) TestContainer.home("Question")).create("Q", "B", section, root);
  }

  @Test
  public void priorityNames()
    throws Exception
  {
    assertEquals("Highest", AutofaqUtils.getPriorityName(0));
    assertEquals("Normal", AutofaqUtils.getPriorityName(5));
    assertEquals("Lowest", AutofaqUtils.getPriorityName(10));

    // -1 and 11 sit just outside the 0 to 10 range that the names cover, and each must throw an
    // AutofaqException.
    for (int priority : new int[] { -1, 11 }) {
      try {
        AutofaqUtils.getPriorityName(priority);
        fail("priority " + priority);
      } catch (AutofaqException e) {
      }
    }
  }

  /**
   * The highest answer asked again stays the highest; answers below it keep
   * their priority.
   */
  @Test
  public void setHighestPriorityAgain()
    throws Exception
  {
    Question question = question();
    Answer highest = question.createAnswer(question.getOwner(), "a");
    Answer other = question.createAnswer(question.getOwner(), "b");
    other.setPriority(3);

    highest.setHighestPriority();
    highest.setHighestPriority();
    assertEquals(0, highest.getPriority());
    assertEquals(3, other.getPriority());
  }

  @Test
  public void answerCounts()
    throws Exception
  {
    Question question = question();
    question.createAnswer(question.getOwner(), "a");
    question.createAnswer(question.getOwner(), "b");
    question.createAnswer(question.getOwner(), "c").setPriority(2);

    // Example: three answers, two left at their starting priority and one set to 2, give 3 in all,
    // 2 at NORMAL_PRIORITY, 1 at 2 and 0 at 0; so a new answer starts at NORMAL_PRIORITY.
    assertEquals(3, question.getAnswerCount());
    assertEquals(2, question.getAnswerCount(AutofaqUtils.NORMAL_PRIORITY));
    assertEquals(1, question.getAnswerCount(2));
    assertEquals(0, question.getAnswerCount(0));
  }
}
