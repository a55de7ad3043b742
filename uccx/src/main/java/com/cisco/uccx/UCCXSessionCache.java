/*
 * Tracks the HTTP sessions the container reports, so they can be counted or ended per signed-in
 * user. The container calls sessionCreated and sessionDestroyed to keep one static synchronized
 * list current, and contextDestroyed to invalidate whatever remains at shutdown.
 * invalidateUserSession and getNumberOfSessions read the user stored in each session's
 * appadmin.authenticatedUser attribute and compare ids without regard to case. Every walk over the
 * list holds the list's own lock, which its add and remove calls also take.
 */
package com.cisco.uccx;

import com.cisco.user.User;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UCCXSessionCache implements HttpSessionListener, ServletContextListener
{
    /**
     * Static, so the listener instance the container registers and the static lookup methods share
     * one list.
     */
    private static List<HttpSession> sessionList = Collections.synchronizedList(new ArrayList<HttpSession>());
    private static final Logger log = LoggerFactory.getLogger(UCCXSessionCache.class);

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http.HttpSessionEvent)
     */
    @Override
    public void sessionCreated(HttpSessionEvent sessionEvent)
    {
        sessionList.add(sessionEvent.getSession());
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.http.HttpSessionEvent)
     */
    @Override
    public void sessionDestroyed(HttpSessionEvent sessionEvent)
    {
        sessionList.remove(sessionEvent.getSession());
    }

    public static boolean invalidateUserSession(String user)
    {
    	boolean isSessionInvalidated = false;
        // Holding the list's monitor blocks other threads' adds and removes during the walk; the
        // sessionDestroyed callback fired by invalidate runs on this thread and re-enters the
        // lock.
        synchronized (sessionList)
        {
            // A copy, since invalidate() calls sessionDestroyed, which removes from the list.
            Iterator<HttpSession> iter = new ArrayList<HttpSession>(sessionList).iterator();
            while (iter.hasNext())
            {
                try
                {
                    HttpSession session = iter.next();
                    User authenticatedUser = (User) session.getAttribute("appadmin.authenticatedUser");
                    if (authenticatedUser != null)
                    {
                        String authenticatedUserId = authenticatedUser.getId();
                        // Example: user "Admin" matches a session whose user id is "admin", and
                        // every matching session is ended, not just the first.
                        if (StringUtils.equalsIgnoreCase(user, authenticatedUserId))
                        {
                            session.invalidate();
                            // A no-op when the sessionDestroyed callback has already removed the
                            // session.
                            sessionList.remove(session);
                            isSessionInvalidated = true;
                        }
                    }
                }
                catch (IllegalStateException ise)
                {
                    // getAttribute throws IllegalStateException on a session invalidated
                    // meanwhile; it is logged and the loop goes on to the next session.
                    log.error("Exception when trying to invalidate session", ise);
                }
            }
        }
        log.info(MessageFormat.format("{0}: session invalidated? {1}", user, isSessionInvalidated));
        // true when at least one session was invalidated.
        return isSessionInvalidated;
    }

    public static int getNumberOfSessions(final String userId)
    {
        // FluentIterable is a lazy view over the list and size() iterates it, so the lock must be
        // held while counting.
        synchronized (sessionList)
        {
            return getSessions(userId).size();
        }
    }

    /**
     * Callers must hold the sessionList lock, because the returned view reads the list only as it
     * is iterated.
     */
    private static FluentIterable<HttpSession> getSessions(final String userId)
    {
        return FluentIterable.from(sessionList).filter(new Predicate<HttpSession>()
        {

            @Override
            public boolean apply(HttpSession session)
            {
                try
                {
                    User authenticatedUser = (User) session.getAttribute("appadmin.authenticatedUser");
                    // Sessions without a signed-in user are not counted.
                    if(authenticatedUser == null)
                    {
                        return false;
                    }

                    String existingSessionUser = authenticatedUser.getId();
                    return StringUtils.equalsIgnoreCase(existingSessionUser, userId);
                }
                catch (IllegalStateException ise)
                {
                    log.error("Exception when trying to invalidate session", ise);
                    return false;
                }
            }
        });
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
     */
    @Override
    public void contextDestroyed(ServletContextEvent event)
    {
        synchronized (sessionList)
        {
            // Copied for the same reason as in invalidateUserSession: each invalidate removes from
            // the list through sessionDestroyed.
            Iterator<HttpSession> iter = new ArrayList<HttpSession>(sessionList).iterator();
            while (iter.hasNext())
            {
                try
                {
                    iter.next().invalidate();
                }
                catch (IllegalStateException ise)
                {
                    // already expired by its own manager, which stops before this listener
                }
            }
            // Drops any entries still left, such as sessions whose invalidate threw.
            sessionList.clear();
        }
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
     */
    @Override
    public void contextInitialized(ServletContextEvent arg0)
    {
    }

}
