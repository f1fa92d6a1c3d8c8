// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.util.Map;

/**
 * Evaluates transition conditions over the process variables: comparisons (==, !=, <, <=, >, >=,
 * and var.equals("x")) of variables, quoted strings, numbers and true/false/null, joined by && and
 * ||, with ! and parentheses. An empty condition holds; one it cannot read does not.
 */
final class Conditions {

	private Conditions() {
	}

	/**
	 * Only the small grammar parsed below is read, and an expression outside it, one that fails to
	 * parse or one naming an unknown variable counts as false; Shark itself hands transition
	 * conditions to a script evaluator chosen by the package's script type.
	 */
	static boolean holds(String expr, Map<String, Object> vars) {
		if (expr == null || expr.trim().isEmpty()) {
			return true;
		}
		try {
			Parser p = new Parser(expr, vars);
			Object v = p.or();
			p.skip();
			if (p.pos != p.s.length()) {
				return false;
			}
			return Boolean.TRUE.equals(v);
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static final class Parser {
		final String s;
		final Map<String, Object> vars;
		int pos;

		Parser(String s, Map<String, Object> vars) {
			this.s = s.trim();
			this.vars = vars;
		}

		void skip() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		boolean eat(String tok) {
			skip();
			if (s.startsWith(tok, pos)) {
				pos += tok.length();
				return true;
			}
			return false;
		}

		Object or() {
			Object v = and();
			while (eat("||")) {
				Object r = and();
				v = truth(v) || truth(r);
			}
			return v;
		}

		Object and() {
			Object v = cmp();
			while (eat("&&")) {
				Object r = cmp();
				v = truth(v) && truth(r);
			}
			return v;
		}

		Object cmp() {
			Object l = unary();
			for (String op : new String[] { "==", "!=", ">=", "<=", ">", "<" }) {
				if (eat(op)) {
					return compare(l, unary(), op);
				}
			}
			return l;
		}

		Object unary() {
			if (eat("!")) {
				return !truth(unary());
			}
			return primary();
		}

		Object primary() {
			skip();
			if (eat("(")) {
				Object v = or();
				if (!eat(")")) {
					throw new IllegalArgumentException("missing )");
				}
				return v;
			}
			char c = s.charAt(pos);
			if (c == '"' || c == '\'') {
				int end = s.indexOf(c, pos + 1);
				String lit = s.substring(pos + 1, end);
				pos = end + 1;
				return lit;
			}
			if (Character.isDigit(c) || c == '-') {
				int start = pos++;
				while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
					pos++;
				}
				return Double.valueOf(s.substring(start, pos));
			}
			int start = pos;
			while (pos < s.length() && (Character.isJavaIdentifierPart(s.charAt(pos)))) {
				pos++;
			}
			String id = s.substring(start, pos);
			if (id.isEmpty()) {
				throw new IllegalArgumentException("unexpected " + c);
			}
			Object v;
			if ("true".equals(id)) {
				v = Boolean.TRUE;
			} else if ("false".equals(id)) {
				v = Boolean.FALSE;
			} else if ("null".equals(id)) {
				v = null;
			} else if (vars.containsKey(id)) {
				v = vars.get(id);
			} else {
				throw new IllegalArgumentException("unknown variable " + id);
			}
			if (eat(".equals(")) {
				Object arg = or();
				if (!eat(")")) {
					throw new IllegalArgumentException("missing )");
				}
				return compare(v, arg, "==");
			}
			return v;
		}

		static boolean truth(Object v) {
			if (v instanceof Boolean) {
				return (Boolean) v;
			}
			throw new IllegalArgumentException("not a condition: " + v);
		}

		static Object compare(Object l, Object r, String op) {
			if (l instanceof Number && r instanceof Number || l instanceof Number && isNum(r) || isNum(l) && r instanceof Number) {
				double a = Double.parseDouble(l.toString());
				double b = Double.parseDouble(r.toString());
				switch (op) {
					case "==": return a == b;
					case "!=": return a != b;
					case ">=": return a >= b;
					case "<=": return a <= b;
					case ">": return a > b;
					default: return a < b;
				}
			}
			if (l instanceof java.util.Date && r instanceof java.util.Date) {
				int c = ((java.util.Date) l).compareTo((java.util.Date) r);
				return cmpResult(c, op);
			}
			boolean eq = l == null ? r == null : r != null && l.toString().equals(r.toString());
			switch (op) {
				case "==": return eq;
				case "!=": return !eq;
				default:
					if (l == null || r == null) {
						return false;
					}
					return cmpResult(l.toString().compareTo(r.toString()), op);
			}
		}

		static boolean cmpResult(int c, String op) {
			switch (op) {
				case "==": return c == 0;
				case "!=": return c != 0;
				case ">=": return c >= 0;
				case "<=": return c <= 0;
				case ">": return c > 0;
				default: return c < 0;
			}
		}

		static boolean isNum(Object o) {
			if (!(o instanceof String)) {
				return false;
			}
			try {
				Double.parseDouble((String) o);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
	}
}
