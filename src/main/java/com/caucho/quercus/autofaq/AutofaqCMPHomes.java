/*
 * Resolves the answer and question CMP homes through JNDI under java:comp/env/cmp and caches them
 * per class loader. Later static lookups from the same loader then reuse the same pair.
 */
package com.caucho.quercus.autofaq;

import com.caucho.util.ClassLoaderLocal;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class AutofaqCMPHomes
{
  private static ClassLoaderLocal contextAutofaqCMPHomes
    = new ClassLoaderLocal();

  private AnswerHome answerHome;
  private QuestionHome questionHome;

  public static QuestionHome getQuestionHome() throws NamingException
  {
    return getAutofaqCMPHomes().questionHome;
  }

  public static AnswerHome getAnswerHome() throws NamingException
  {
    return getAutofaqCMPHomes().answerHome;
  }

  private static final AutofaqCMPHomes getAutofaqCMPHomes()
    throws NamingException
  {
    // A new class loader sees null here and triggers the JNDI lookup. A failed lookup throws
    // before set, so nothing is cached and the next call retries.
    AutofaqCMPHomes homes
      =  (AutofaqCMPHomes) contextAutofaqCMPHomes.get();

    if (homes == null) {
      homes = new AutofaqCMPHomes();
      contextAutofaqCMPHomes.set(homes);
    }

    return homes;
  }

  public AutofaqCMPHomes()
    throws NamingException
  {
    Context ic   = new InitialContext();
    Context
      env = (Context) ic.lookup("java:comp/env/cmp");

    answerHome = (AnswerHome) env.lookup("Answer");
    questionHome = (QuestionHome) env.lookup("Question");
  }
}
