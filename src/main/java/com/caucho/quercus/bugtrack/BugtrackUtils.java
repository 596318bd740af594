/*
 * Turns request parameters into bug-tracking entities. Each request getter reads an integer id
 * from the request through RequestUtils and looks it up through a CMP home. Lookup and naming
 * failures are wrapped in ServletException, so servlet code handles one exception type. The
 * one-argument getters require the parameter, while the two-argument forms can return null when it
 * is absent. The category helpers find the root category by a fixed name and return its children.
 */
package com.caucho.quercus.bugtrack;

import com.caucho.quercus.category.Category;
import com.caucho.quercus.category.CategoryCMPHomes;
import com.caucho.quercus.category.CategoryHome;
import com.caucho.quercus.util.RequestUtils;

import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.FinderException;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public class BugtrackUtils extends HttpServlet
{
    /**
     * Request parameter names read by the matching getters below.
     */
    public static final String CATEGORY_ID_PARAM = "category_id";
    public static final String BUGREPORT_ID_PARAM = "bugreport_id";
    public static final String COMMENT_ID_PARAM = "comment_id";


    public static BugreportComment getComment(HttpServletRequest request)
        throws ServletException
    {
        return getComment(request, true);
    }

    public static BugreportComment getComment(HttpServletRequest request,
                                               boolean paramMustExist)
        throws ServletException
    {
        // With paramMustExist false, a missing parameter returns null before getIntParam is
        // called. With it true, a missing parameter is left to RequestUtils.getIntParam to handle.
        if (!paramMustExist && request.getParameter(COMMENT_ID_PARAM) == null)
            return null;

        int commentId = RequestUtils.getIntParam(COMMENT_ID_PARAM, request);
        try {
            return BugtrackCMPHomes.getBugreportCommentHome().findByPrimaryKey(commentId);
        }
        catch (FinderException fe) {
            // Checked finder and naming exceptions are wrapped so callers only need to declare
            // ServletException.
            throw new ServletException(fe);
        }
        catch (NamingException ne) {
            throw new ServletException(ne);
        }
    }


    public static Category getCategory(HttpServletRequest request)
        throws ServletException
    {
        return getCategory(request, true);
    }

    public static Category getCategory(HttpServletRequest request,
                                               boolean paramMustExist)
        throws ServletException
    {
        if (!paramMustExist && request.getParameter(CATEGORY_ID_PARAM) == null)
            return null;

        int categoryId = RequestUtils.getIntParam(CATEGORY_ID_PARAM, request);
        try {
            return CategoryCMPHomes.getCategoryHome().findByPrimaryKey(categoryId);
        }
        catch (FinderException fe) {
            throw new ServletException(fe);
        }
        catch (NamingException ne) {
            throw new ServletException(ne);
        }
    }

    /**
     * Unlike the request getters, this passes FinderException and NamingException to the caller
     * unwrapped.
     */
    public static Category getBugCategory()
        throws FinderException, NamingException
    {
		return CategoryCMPHomes.getCategoryHome().findByName("#quercus:bugtrack");
    }

	public static Collection getBugCategories()
		throws FinderException, NamingException
	{
		CategoryHome home = CategoryCMPHomes.getCategoryHome();
		Category root;

		try {
			root = home.findByName("#quercus:bugtrack");
		} catch (FinderException e) {
			// The lookup failure is replaced by a message pointing to database initialization. The
			// original exception's details are not carried over.
			throw new FinderException("Bugtrack has not been initialized.  Run the InitDatabase servlet.");
		}

		// A null root yields an empty list instead of dereferencing null. Otherwise the root's
		// children are the bug categories.
		if (root == null)
			return new ArrayList();

		else return root.getChildren();
	}


    public static Bugreport getBugreport(HttpServletRequest request)
        throws ServletException
    {
        return getBugreport(request, true);
    }

    public static Bugreport getBugreport(HttpServletRequest request,
                                               boolean paramMustExist)
        throws ServletException
    {
        // Same optional-parameter rule as getComment: absent means null only when paramMustExist
        // is false.
        if (!paramMustExist && request.getParameter(BUGREPORT_ID_PARAM) == null)
            return null;

        int bugreportId = RequestUtils.getIntParam(BUGREPORT_ID_PARAM, request);
        try {
            return BugtrackCMPHomes.getBugreportHome().findByPrimaryKey(bugreportId);
        }
        catch (FinderException fe) {
            throw new ServletException(fe);
        }
        catch (NamingException ne) {
            throw new ServletException(ne);
        }
    }

}
