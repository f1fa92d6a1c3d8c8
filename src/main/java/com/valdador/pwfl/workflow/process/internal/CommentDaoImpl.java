/*
 * Spring repository bean named commentDao for Comment entities keyed by Long, adding no members to
 * the inherited HibernateEditableDao.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentDao;

import org.springframework.stereotype.Repository;

@Repository("commentDao")
public class CommentDaoImpl extends HibernateEditableDao<Comment, Long> implements CommentDao {
    
}
