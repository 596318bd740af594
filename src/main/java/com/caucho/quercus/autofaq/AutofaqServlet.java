/*
 * Handles the FAQ's form posts: a "cmd" request parameter selects one action, such as adding,
 * editing, deleting or moderating questions, answers and sections, or subscribing to a question.
 * service() maps the command name to an index and dispatches to a private handler, passing the
 * current user. Most handlers follow the same order: honor "Cancel", load the target entity, copy
 * the submitted text back into request attributes, check the user against a Policy, show the form
 * on an empty op or "Preview", validate, and then change the data and redirect. Errors forward
 * back to the form page with a message, and successful changes redirect through
 * redirectToQuestion, which works out a destination from whatever ids the request carries.
 */
package com.caucho.quercus.autofaq;

import com.caucho.quercus.category.Category;
import com.caucho.quercus.category.CategoryCMPHomes;
import com.caucho.quercus.user.Policy;
import com.caucho.quercus.user.User;
import com.caucho.quercus.user.UserCMPHomes;
import com.caucho.quercus.user.UserException;
import com.caucho.quercus.user.UserUtils;
import com.caucho.quercus.util.ArrayUtils;
import com.caucho.quercus.util.RequestUtils;
import com.caucho.util.L10N;
import com.caucho.util.TimedCache;
import com.caucho.vfs.LogStream;
import com.caucho.vfs.Vfs;
import com.caucho.vfs.WriteStream;

import java.io.IOException;
import java.util.Iterator;

import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AutofaqServlet extends HttpServlet {
  private static WriteStream dbg = LogStream.open("/caucho.com/quercus/faq");
  /**
   * Localizer used to format every user-facing error message and the notification email text.
   */
  private static L10N L = new L10N(AutofaqServlet.class);

  public static final int CMD_ADD_ANSWER = 0;
  public static final int CMD_ADD_QUESTION = 1;
  public static final int CMD_EDIT_QUESTION = 2;
  public static final int CMD_EDIT_ANSWER = 3;
  public static final int CMD_DELETE_QUESTION = 4;
  public static final int CMD_DELETE_ANSWER = 5;
  public static final int CMD_ADD_SECTION = 6;
  public static final int CMD_DELETE_SECTION = 7;
  public static final int CMD_EDIT_SECTION = 8;
  public static final int CMD_MODERATE_ANSWER = 9;
  public static final int CMD_MODERATE_QUESTION = 10;
  public static final int CMD_SUBSCRIBE_QUESTION = 11;
  public static final int CMD_UNSUBSCRIBE_QUESTION = 12;

  /**
   * Filled in init(); each name's position must equal the matching CMD_ constant, because
   * service() switches on the index it finds in this array.
   */
  private static String []commands;
  private static ServletContext context;

  /**
   * Shared by all requests and threads because they are static: they remember keys of recent posts
   * so repeated submissions of the same question title are refused while an entry is held.
   */
  private static TimedCache recentQuestions = new TimedCache(50, 60000);
  /**
   * Same duplicate guard as recentQuestions, keyed on the user and the answer body.
   */
  private static TimedCache recentAnswers = new TimedCache(50, 60000);

  /**
   * Initialize the servlet
   */
  public void init() throws ServletException
  {
    // The order of this array is a contract with the CMD_ constants above, so a new command must
    // be appended here and given the next constant value.
    commands = new String[] {
       "add_answer",
       "add_question",
       "edit_question",
       "edit_answer",
       "delete_question",
       "delete_answer",
       "add_section",
       "delete_section",
       "edit_section",
       "moderate_answer",
       "moderate_question",
       "subscribe_question",
       "unsubscribe_question"};

    context = getServletContext();
  }

  public void service(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    // getSession() with no argument creates a session if none exists, so one is in place before
    // the current user is resolved.
    request.getSession();
    response.getWriter();
    User user = UserUtils.getCurrentUser(request);
    String cmd = RequestUtils.getStringParam("cmd", request);
    // The name's index in commands is the command number; it is -1 for an unknown name.
    int n = ArrayUtils.getStringArrayIndex(cmd, commands);
    if (n == -1)
      throw new ServletException("no such command: " + cmd);
    // Run before any handler, for every valid command.
    AutofaqUtils.setPriorityLevel(request);
    try {
      switch (n) {
      case CMD_ADD_ANSWER:
	addAnswer(request, response, user);
	break;
      case CMD_ADD_QUESTION:
	addQuestion(request, response, user);
	break;
      case CMD_EDIT_QUESTION:
	editQuestion(request, response, user);
	break;
      case CMD_EDIT_ANSWER:
	editAnswer(request, response, user);
	break;
      case CMD_DELETE_QUESTION:
	deleteQuestion(request, response, user);
	break;
      case CMD_DELETE_ANSWER:
	deleteAnswer(request, response, user);
	break;
      case CMD_ADD_SECTION:
	addSection(request, response, user);
	break;
      case CMD_DELETE_SECTION:
	deleteSection(request, response, user);
	break;
      case CMD_EDIT_SECTION:
	editSection(request, response, user);
	break;
      case CMD_MODERATE_ANSWER:
	moderateAnswer(request, response, user);
	break;
      case CMD_MODERATE_QUESTION:
	moderateQuestion(request, response, user);
	break;
      case CMD_SUBSCRIBE_QUESTION:
	subscribeQuestion(request, response, user);
	break;
      case CMD_UNSUBSCRIBE_QUESTION:
	unsubscribeQuestion(request, response, user);
	break;
      }
    }
    catch (IOException e) {
      throw e;
    }
    catch (ServletException e) {
      throw e;
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new ServletException(e);
    }
    return;
  }

  private final void addAnswer(HttpServletRequest req,
		         HttpServletResponse res,
		         User user)
    throws Exception
  {
    // Every handler treats "Cancel" first, before any entity is loaded or permission is checked.
    String op = RequestUtils.getStringParam("op", req);
    if (op.equals("Cancel")) {
      redirectToQuestion(req, res);
      return;
    }

    String answerBody = RequestUtils.getStringParam("answer_body", req);
    Question question = AutofaqUtils.getQuestion(req);
    // so we can continue to display the answer if there's an error
    req.setAttribute("answer_body", answerBody);
    // The permission check comes before the preview branch, so a user without create rights cannot
    // even preview an answer; the question's section policy is used, or the default policy when
    // the section has none.
    if (!getPolicy(question).canCreate(user, question.getOwner(), req.isSecure())) {
      forwardError("/faq/composeanswer.xtp", req, res, L.l("Error: `{0}' does not have permission to answer the question.", user.getName()));
      return;
    }
    // An empty op is the first visit to the form and "Preview" redisplays it; in both cases
    // nothing is saved and answer_body is already in the request for the page.
    if (op.equals("Preview") || op.equals("")) {
      forwardToPage("/faq/composeanswer.xtp", req, res);
      return;
    }
    if (answerBody.equals("")) {
      forwardError("/faq/composeanswer.xtp", req, res, L.l("Error: All answers need a body."));
      return;
    }
    // The key combines the user's and the body's hash codes; for example, a user hash of 2 and a
    // body hash of 5 give 237 * 2 + 5 = 479, and any later post yielding 479 while the entry is
    // cached is refused.
    Integer key = new Integer(237 * user.hashCode() + answerBody.hashCode());
    if (recentAnswers.get(key) != null) {
      forwardError("/faq/composeanswer.xtp", req, res, L.l("Error: Duplicate answer forbidden."));
      return;
    }
    recentAnswers.put(key, "true");
    Answer answer = question.createAnswer(user, answerBody);
    // Each subscriber is emailed in turn; an exception from one email stops the loop and skips the
    // redirect below, although the answer already exists.
    Iterator subscribers = question.getSubscribers().iterator();
    while (subscribers.hasNext())
      emailAnswerNotification((User) subscribers.next(), answer, req);
    String sourcepage = req.getParameter("sourcepage");
    String goTo = null;
    // From the question page the anchor is the new answer's id, otherwise it is the question's id;
    // redirectToQuestion uses this anchor only when it lands on the section page.
    if (sourcepage != null && sourcepage.equals("question"))
      goTo = "" + answer.getId();
    else
      goTo = "" + question.getId();
    redirectToQuestion(req, res, question, goTo);
  }

  private final void addQuestion(HttpServletRequest req,
		           HttpServletResponse res,
		           User user)
    throws Exception
  {
    // The three-argument parameter reads here and below are used throughout the edit and delete
    // handlers as well, and the code compares op with "" when no action was chosen.
    String op = RequestUtils.getStringParam("op", req, false);
    if (op.equals("Cancel")) {
      redirectToQuestion(req, res);
      return;
    }
    String questionTitle = RequestUtils.getStringParam("question_title", req, false);
    String questionBody = RequestUtils.getStringParam("question_body", req, false);
    Category section = AutofaqUtils.getSection(req);

    // so we can continue to display the question if there's an error
    req.setAttribute("question_title", questionTitle);
    req.setAttribute("question_body", questionBody);
    // The section is checked for null before the permission check, because that check reads the
    // section's owner.
    if (section == null) {
      forwardError("/faq/composequestion.xtp", req, res, L.l("You must specify the Section where you want to post your Question."));
      return;
    }
    // Questions are checked against the default policy with the section's owner, not a
    // section-specific policy.
    if (!getPolicy().canCreate(user, section.getOwner(), req.isSecure())) {
      forwardError("/faq/composequestion.xtp", req, res, L.l("Error: `{0}' does not have permission to ask a question in section `{1}'.", user.getName(), section.getName()));
      return;
    }
    if (op.equals("Preview") || op.equals("")) {
      forwardToPage("/faq/composequestion.xtp", req, res);
      return;
    }
    if (questionTitle.equals("")) {
      forwardError("/faq/composequestion.xtp", req, res, L.l("Error: All questions need a title."));
      return;
    }
    // Duplicate guard keyed on user and title only, so a second question with the same title but a
    // different body is refused too.
    Integer key = new Integer(237 * user.hashCode() + questionTitle.hashCode());
    if (recentQuestions.get(key) != null) {
      forwardError("/faq/composequestion.xtp", req, res, L.l("Error: Duplicate question posting."));
      return;
    }
    recentQuestions.put(key, "true");
    // The new question's id becomes the redirect anchor, although redirectToQuestion prefers any
    // question it can load from the request.
    Question question = AutofaqCMPHomes.getQuestionHome().create(questionTitle, questionBody, section, user);
    redirectToQuestion(req, res, question, "" + question.getId());
  }

  private final void editAnswer(HttpServletRequest req,
		          HttpServletResponse res,
		          User user)
    throws Exception
  {
    String op = RequestUtils.getStringParam("op", req, false);
    if (op.equals("Cancel")) {
      redirectToQuestion(req, res);
      return;
    }
    Answer answer = AutofaqUtils.getAnswer(req);
    // Defaults to the stored body, so the first visit to the form shows the current text, while a
    // submitted value replaces it.
    String answerBody = RequestUtils.getStringParam("answer_body", req, answer.getBody());
    // so we can continue to display the answer if there's an error
    req.setAttribute("answer_body", answerBody);
    // Edit rights are judged against the answer's owner under the policy of the answer's question.
    if (!getPolicy(answer.getQuestion()).canEdit(user, answer.getOwner(), req.isSecure())) {
      forwardError("/faq/editanswer.xtp", req, res, L.l("Error: `{0}' does not have permission to edit the answer.", user.getName()));
      return;
    }
    if (op.equals("") || op.equals("Preview")) {
      forwardToPage("/faq/editanswer.xtp", req, res);
      return;
    }
    if (answerBody.equals("")) {
      forwardError("/faq/editanswer.xtp", req, res, L.l("Error: All answers need a body."));
      return;
    }
    // Nothing is written until permission, op and a non-empty body have all been checked.
    answer.setBody(answerBody);
    redirectToQuestion(req, res);
  }

  private final void editQuestion(HttpServletRequest req,
		  HttpServletResponse res,
		  User user)
    throws Exception
  {
    String op = RequestUtils.getStringParam("op", req, false);
    if (op.equals("Cancel")) {
      redirectToQuestion(req, res);
      return;
    }
    Question question = AutofaqUtils.getQuestion(req);
    // Title and body default to the stored values, so an unedited field keeps its current content.
    String questionTitle = RequestUtils.getStringParam("question_title", req, question.getTitle());
    String questionBody = RequestUtils.getStringParam("question_body", req, question.getBody());

    req.setAttribute("question_title", questionTitle);
    req.setAttribute("question_body", questionBody);

    if (!getPolicy(question).canEdit(user, question.getOwner(), req.isSecure())) {
      forwardError("/faq/editquestion.xtp", req, res, L.l("Error: `{0}' does not have permission to edit the question.", user.getName()));
      return;
    }
    if (op.equals("") || op.equals("Preview")) {
      forwardToPage("/faq/editquestion.xtp", req, res);
      return;
    }
    // Only the title is required; an empty body is saved as given.
    if (questionTitle.equals("")) {
      forwardError("/faq/editquestion.xtp", req, res, L.l("Error: All questions need a title"));
      return;
    }
    question.setTitle(questionTitle);
    question.setBody(questionBody);
    redirectToQuestion(req, res);
  }

  private final void deleteQuestion(HttpServletRequest req,
                                    HttpServletResponse res,
                                    User user)
    throws Exception
  {
    String op = RequestUtils.getStringParam("op", req, false);
    if (op.equals("Cancel")) {
      redirectToQuestion(req, res);
      return;
    }
    Question question = AutofaqUtils.getQuestion(req);
    // The section is read before the question is removed so its id is still available for the
    // redirect afterwards.
    Category section = question.getCategory();
    if (!getPolicy(question).canDelete(user, question.getOwner(), req.isSecure())) {
      forwardError("/faq/deletequestion.xtp", req, res, L.l("Error: `{0}' does not have permission to delete the question.", user.getName()));
    }
    else {
      question.remove();
      res.sendRedirect(req.getContextPath() + "/faq/section.xtp?section_id=" +
		       section.getId());
    }
  }

  private final void deleteAnswer(HttpServletRequest req,
                                  HttpServletResponse res,
                                  User user)
    throws Exception
  {
    String op = RequestUtils.getStringParam("op", req, false);
    if (op.equals("Cancel")) {
      redirectToQuestion(req, res);
      return;
    }
    Answer answer = AutofaqUtils.getAnswer(req);
    // Delete rights are judged against the answer's owner, under the policy of the question it
    // belongs to.
    if (!getPolicy(answer.getQuestion()).canDelete(user, answer.getOwner(), req.isSecure())) {
      forwardError("/faq/deleteanswer.xtp", req, res, L.l("Error: `{0}' does not have permission to delete this answer.", user.getName()));
    }
    else {
      answer.remove();
      redirectToQuestion(req, res);
    }
  }

  private final void addSection(HttpServletRequest req,
		      HttpServletResponse res,
		      User user)
    throws Exception
  {
    String op = RequestUtils.getStringParam("op", req, false);
    if (op.equals("Cancel")) {
      res.sendRedirect(req.getContextPath() + "/faq/overview.xtp  ");
      return;
    }
    String sectionName = RequestUtils.getStringParam("section_name", req);
    // so we can continue to display the section name if there's an error
    req.setAttribute("section_name", sectionName);
    // Creating a section needs admin rights under the default policy, with no owner passed since
    // the section does not exist yet.
    if (!getPolicy().canAdmin(user, null, req.isSecure())) {
      forwardError("/faq/addsection.xtp", req, res, L.l("Error: `{0}' does not have permission to create a section.", user.getName()));
      return;
    }
    // Only an empty op shows the form; this handler has no "Preview" branch, so any other
    // non-cancel op attempts the create.
    if (op.equals("")) {
      forwardToPage("/faq/addsection.xtp", req, res);
      return;
    }
    if (sectionName.equals("")) {
      forwardError("/faq/addsection.xtp", req, res,
      "The new section must have a name!");
      return;
    }
    // New sections are always created as children of the FAQ's top category, owned by the current
    // user.
    Category parent = AutofaqUtils.getFAQCategory();
    CategoryCMPHomes.getCategoryHome().create(sectionName, parent, user);
    res.sendRedirect(req.getContextPath() + "/faq/overview.xtp");
  }

  private final void deleteSection(HttpServletRequest req,
		         HttpServletResponse res,
		         User user)
    throws Exception
  {
    // Unlike the other delete handlers there is no op or "Cancel" step: once admin rights are
    // confirmed the section is removed at once.
    Category section = AutofaqUtils.getSection(req);
    if (!getPolicy().canAdmin(user, section.getOwner(), req.isSecure())) {
      forwardError("/faq/deletesection.xtp", req, res, L.l("Error: `{0}' does not have permission to delete a section.", user.getName()));
      return;
    }
    section.remove();
    res.sendRedirect(req.getContextPath() + "/faq/overview.xtp");
  }

  private final void editSection(HttpServletRequest req,
		       HttpServletResponse res,
		       User user)
    throws Exception
  {
    Category section = AutofaqUtils.getSection(req);
    // Defaults to the current name so the edit form opens prefilled.
    String sectionName = RequestUtils.getStringParam("section_name", req, section.getName());
    // so we can remember the name if there's an error
    req.setAttribute("section_name", sectionName);
    if (!getPolicy().canAdmin(user, section.getOwner(), req.isSecure())) {
      forwardError("/faq/editsection.xtp", req, res, L.l("Error: `{0}' does not have permission to edit section `{1}'.", user.getName(), section.getName()));
      return;
    }
    // The raw parameter is tested rather than sectionName, since sectionName never reflects
    // whether the form was submitted: a missing parameter means the form is being shown for the
    // first time.
    if (req.getParameter("section_name") == null) {
      forwardToPage("/faq/editsection.xtp", req, res);
      return;
    }
    // A submitted empty name is not saved; it forwards to the new-section page instead.
    if (sectionName.equals("")) {
      forwardToPage("/faq/newsection.xtp", req, res);
      return;
    }
    section.setName(sectionName);
    res.sendRedirect(req.getContextPath() + "/faq/overview.xtp");
  }

  private final void moderateAnswer(HttpServletRequest req,
                                    HttpServletResponse res,
                                    User user)
    throws Exception
  {
    Answer answer = AutofaqUtils.getAnswer(req);
    // The two-argument read has no default value, unlike moderateQuestion, which falls back to
    // NORMAL_PRIORITY.
    int priority = RequestUtils.getIntParam("priority", req);
    if (!getPolicy(answer.getQuestion()).canModerate(user, answer.getOwner(), req.isSecure())) {
      forwardError("/faq/section.xtp", req, res, L.l("Error: `{0}' does not have permission to change the priority of answers.", user.getName()));
      return;
    }
    else if (priority == AutofaqUtils.HIGHEST_PRIORITY)
      answer.setHighestPriority();
    else
      answer.setPriority(priority);
    redirectToQuestion(req, res);
  }

  private final void moderateQuestion(HttpServletRequest req,
                                      HttpServletResponse res,
                                      User user)
    throws Exception
  {
    Category section = AutofaqUtils.getSection(req);
    Question question = AutofaqUtils.getQuestion(req);
    int priority = RequestUtils.getIntParam("priority", req, AutofaqUtils.NORMAL_PRIORITY);

    if (!getPolicy(question).canModerate(user, question.getOwner(), req.isSecure())) {
      forwardError("/faq/section.xtp", req, res, L.l("Error: `{0}' does not have permission to moderate questions.", user.getName()));
    }
    else {
      // Moderation both moves the question into the section named by the request and sets its
      // priority, in that order.
      question.setCategory(section);
      question.setPriority(priority);
      redirectToQuestion(req, res);
    }
  }

  private final void subscribeQuestion(HttpServletRequest req,
		                       HttpServletResponse res,
		                       User user)
    throws Exception
  {
    Question question = AutofaqUtils.getQuestion(req);
    // Anonymous users are refused here; unsubscribeQuestion has no such check and removes the
    // question from whatever user is current.
    if (user.isAnonymous()) {
      forwardError("/faq/question.xtp", req, res, L.l("Error: The anonymous user cannot subscribe to a question."));
      return;
    }
    user.getSubscribedQuestions().add(question);
    redirectToQuestion(req, res);
  }

  private final void unsubscribeQuestion(HttpServletRequest req,
		                         HttpServletResponse res,
		                         User user)
    throws Exception
  {
    Question question = AutofaqUtils.getQuestion(req);
    user.getSubscribedQuestions().remove(question);
    redirectToQuestion(req, res);
  }

  // Private methods (forwarding, redirecting)
  private final void forwardToPage(String page, HttpServletRequest req,
			 HttpServletResponse res)
    throws Exception
  {
    req.getRequestDispatcher(page).forward(req, res);
  }

  private final void forwardError(String page,
		    HttpServletRequest req,
		    HttpServletResponse res,
		    String message)
    throws Exception
  {
    // The error message travels to the target page as the "quercus.error" request attribute,
    // alongside any form values the handler stored earlier.
    req.setAttribute("quercus.error", message);
    req.getRequestDispatcher(page).forward(req, res);
  }

  private final void redirectToQuestion(HttpServletRequest req,
		          HttpServletResponse res)
    throws Exception
  {
    // With no question or anchor passed, the destination depends only on the request's parameters.
    redirectToQuestion(req, res, null, null);
  }

  private final void redirectToQuestion(HttpServletRequest req,
		          HttpServletResponse res,
		          Question question,
		          String goTo)
    throws Exception
  {
    String dir = req.getContextPath();
    String sourcepage = req.getParameter("sourcepage");
    Answer answer = null;
    Category section = null;

    // Each lookup has its own try block, so a missing or bad id leaves that variable null (or, for
    // question, as passed in) instead of aborting the redirect.
    try {
      answer = AutofaqUtils.getAnswer(req);
    }
    catch (Exception _ignore) {
    }
    try {
      // A question found from the request replaces the one passed in by the caller.
      question = AutofaqUtils.getQuestion(req);
    }
    catch (Exception _ignore) {
    }
    try {
      section = AutofaqUtils.getSection(req);
    }
    catch (Exception _ignore) {
    }
    // Missing pieces are filled upward: a known answer supplies its question, and a known question
    // supplies its section.
    try {
      if (question == null && answer != null)
	question = answer.getQuestion();
    }
    catch (Exception _ignore) {
    }
    try {
      if (section == null && question != null)
	section = question.getCategory();
    }
    catch (Exception _ignore) {
    }
    String where = dir;
    // Destinations in priority order: sourcepage "question" goes to the question page and
    // "subscribed" to the subscription list; otherwise no section means the overview, a known
    // question means its page, and only a section alone means the section page with an optional
    // anchor.
    if (sourcepage != null && sourcepage.equals("question"))
      where += "/faq/question.xtp?question_id=" + question.getId();
    else if (sourcepage != null && sourcepage.equals("subscribed"))
      where += "/faq/subscribed_questions.xtp";
    else if (section == null)
      where += "/faq/overview.xtp";
    else if (question != null)
      where += "/faq/question.xtp?question_id=" + question.getId();
    else {
      where += "/faq/section.xtp?section_id=" + section.getId();
      // Reached only when question is null, so the goTo anchor is the only anchor that can be
      // appended here.
      if (goTo != null)
	where += "#" + goTo;
      else if (question != null)
	where += "#" + question.getId();
    }
    res.sendRedirect(where);
  }

  private final void redirectToSection(HttpServletRequest req,
                                       HttpServletResponse res)
    throws Exception
  {
    String dir = req.getContextPath();
    // Goes to the section page when section_id is present, otherwise to the overview.
    String sectionId = req.getParameter("section_id");
    if (sectionId == null)
      res.sendRedirect(dir + "/faq/overview.xtp");
    else
      res.sendRedirect(dir + "/faq/section.xtp?section_id=" + sectionId);
  }

  private final void emailAnswerNotification(User user, Answer answer, HttpServletRequest req)
    throws IOException, ServletException
  {
    Question question = answer.getQuestion();
    // The message is written through a Vfs "mailto:" path whose query carries the subject built
    // from the question title.
    WriteStream mailOut =
      Vfs.openWrite("mailto: " + user.getEmail() +
	  "?subject=New answer to " + question.getTitle());

    // The link back to the question is built from the request's server name, port and context
    // path, with the "http" scheme.
    String questionURL = "http://" +
	req.getServerName() +
	":" +
	req.getServerPort() +
	req.getContextPath() +
	"/faq/question.xtp?question_id=" + question.getId();

    // Body layout: who answered which question, a blank line, the answer text, a blank line, then
    // the link.
    mailOut.println(L.l("`{0}' answered the question `{1}':", answer.getOwner().getName(), question.getTitle()));
    mailOut.println("");
    mailOut.println(answer.getBody());
    mailOut.println("");
    mailOut.println(questionURL);

    // Closing the stream ends the message; it is opened and closed once per subscriber.
    mailOut.close();
  }

  private final Policy getPolicy(Question question)
    throws NamingException, UserException
  {
    Category category = question.getCategory();
    // A question in a category with its own policy uses that policy; a missing category or a
    // category without a policy falls back to the default policy.
    Policy policy = category != null ? category.getPolicy() : null;
    if (policy != null)
      return policy;
    else
      return getPolicy();
  }

  private final Policy getPolicy()
    throws NamingException, UserException
  {
    // The site-wide default policy, also used directly for question creation and all section
    // administration.
    return UserCMPHomes.getDefaultPolicy();
  }
}
