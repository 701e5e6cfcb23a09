package org.deri.iris.demo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.deri.iris.Configuration;

/**
 * Stand-in for the IRIS reasoner's API. Parses a Datalog program of facts, rules and queries,
 * applies the rules bottom-up until nothing new is derived, then answers each query in the order
 * the queries appear. Terms are variables (?X), single-quoted strings and numbers.
 */
public class ProgramExecutor {

	/** One predicate applied to its terms; a term starting with '?' is a variable. */
	private static class Atom {
		String predicate;
		List<String> terms = new ArrayList<String>();

		public String toString() {
			return predicate + "(" + String.join(", ", terms) + ")";
		}
	}

	/** A fact or rule (head with a body, empty for a fact), or a query (no head). */
	private static class Clause {
		Atom head;
		List<Atom> body = new ArrayList<Atom>();
	}

	private String output;

	private List<Clause> rules = new ArrayList<Clause>();
	private List<Clause> queries = new ArrayList<Clause>();
	/** Known tuples, keyed by predicate and arity such as "parent/2". */
	private Map<String, Set<List<String>>> relations = new HashMap<String, Set<List<String>>>();

	/** Tokens as {text, kind, place}; kind is v(ariable), c(onstant), n(ame) or p(unctuation). */
	private List<String[]> tokens = new ArrayList<String[]>();
	private int next;

	/**
	 * Evaluates the program at once. Every error becomes the output, so the caller always gets text.
	 */
	public ProgramExecutor(String program, Configuration configuration) {
		try {
			tokenize(program);
			while (next < tokens.size())
				parseClause();
			evaluate();
			output = answer();
		} catch (Exception e) {
			output = e.getMessage();
		}
	}

	public String getOutput() {
		return output;
	}

	private void tokenize(String text) {
		int line = 1, lineStart = 0, i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int start = i;
			String place = "line " + line + ", column " + (i - lineStart + 1);
			String kind;
			if (c == '\n') {
				line++;
				lineStart = ++i;
				continue;
			} else if (Character.isWhitespace(c)) {
				i++;
				continue;
			} else if (text.startsWith(":-", i) || text.startsWith("?-", i)) {
				i += 2;
				kind = "p";
			} else if (c == '?') {
				while (++i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'));
				kind = "v";
			} else if (c == '\'') {
				i = text.indexOf('\'', i + 1) + 1;
				if (i == 0)
					throw error(place, "string is not closed");
				kind = "c";
			} else if (Character.isDigit(c) || c == '-') {
				// A '.' belongs to the number only when a digit follows it; else it ends the clause.
				while (++i < text.length() && (Character.isDigit(text.charAt(i))
						|| text.charAt(i) == '.' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))));
				kind = "c";
			} else if (Character.isLetter(c)) {
				while (++i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'));
				kind = "n";
			} else if ("(),.".indexOf(c) >= 0) {
				i++;
				kind = "p";
			} else
				kind = null;
			// A '?' or '-' that starts no variable or number is as unexpected as any other character.
			if (kind == null || i == start + 1 && (c == '?' || c == '-'))
				throw error(place, "unexpected character '" + c + "'");
			tokens.add(new String[] {text.substring(start, i), kind, place});
		}
	}

	private void parseClause() {
		Clause clause = new Clause();
		String[] first = tokens.get(next);
		if (accept("?-")) {
			parseBody(clause);
			queries.add(clause);
			return;
		}
		clause.head = parseAtom();
		if (accept(":-"))
			parseBody(clause);
		else
			expect(".");
		Set<String> bound = new LinkedHashSet<String>();
		for (Atom atom : clause.body)
			bound.addAll(atom.terms);
		for (String term : clause.head.terms)
			if (term.startsWith("?") && !bound.contains(term))
				throw error(first[2], "variable " + term
						+ " in the head of " + clause.head + " is not bound by the body");
		rules.add(clause);
	}

	private void parseBody(Clause clause) {
		do
			clause.body.add(parseAtom());
		while (accept(","));
		expect(".");
	}

	private Atom parseAtom() {
		Atom atom = new Atom();
		atom.predicate = take("n", "a predicate");
		if (accept("(")) {
			do
				atom.terms.add(take("vc", "a term"));
			while (accept(","));
			expect(")");
		}
		return atom;
	}

	private boolean accept(String punctuation) {
		if (next < tokens.size() && tokens.get(next)[0].equals(punctuation)) {
			next++;
			return true;
		}
		return false;
	}

	private void expect(String punctuation) {
		if (!accept(punctuation))
			take("", "'" + punctuation + "'");
	}

	/** Returns the next token's text if it is of one of the given kinds; else throws, naming what was expected. */
	private String take(String kinds, String expected) {
		if (next >= tokens.size()) {
			throw error(tokens.get(tokens.size() - 1)[2], "expected " + expected + " but the program ends");
		}
		String[] token = tokens.get(next);
		if (!kinds.contains(token[1]))
			throw error(token[2], "expected " + expected + " but found '" + token[0] + "'");
		next++;
		return token[0];
	}

	private static IllegalArgumentException error(String place, String what) {
		return new IllegalArgumentException("Error at " + place + ": " + what);
	}

	/** Applies every rule again while any of them derives a new tuple. */
	private void evaluate() {
		boolean changed = true;
		while (changed) {
			changed = false;
			for (Clause rule : rules)
				for (Map<String, String> binding : matches(rule.body)) {
					List<String> tuple = new ArrayList<String>();
					for (String term : rule.head.terms)
						tuple.add(term.startsWith("?") ? binding.get(term) : term);
					changed |= relation(rule.head).add(tuple);
				}
		}
	}

	/** Every binding of the body's variables under which all its atoms are known tuples. */
	private List<Map<String, String>> matches(List<Atom> body) {
		List<Map<String, String>> bindings = new ArrayList<Map<String, String>>();
		bindings.add(new HashMap<String, String>());
		for (Atom atom : body) {
			List<Map<String, String>> extended = new ArrayList<Map<String, String>>();
			for (Map<String, String> binding : bindings)
				for (List<String> tuple : relation(atom)) {
					Map<String, String> candidate = new HashMap<String, String>(binding);
					if (unify(atom.terms, tuple, candidate))
						extended.add(candidate);
				}
			bindings = extended;
		}
		return bindings;
	}

	private static boolean unify(List<String> terms, List<String> tuple, Map<String, String> binding) {
		for (int i = 0; i < terms.size(); i++) {
			String term = terms.get(i);
			String value = term.startsWith("?") ? binding.get(term) : term;
			if (value == null)
				binding.put(term, tuple.get(i));
			else if (!value.equals(tuple.get(i)))
				return false;
		}
		return true;
	}

	private Set<List<String>> relation(Atom atom) {
		String key = atom.predicate + "/" + atom.terms.size();
		if (!relations.containsKey(key))
			relations.put(key, new LinkedHashSet<List<String>>());
		return relations.get(key);
	}

	/** Each query, then its distinct answers one a line, as the values of its variables. */
	private String answer() {
		StringBuilder out = new StringBuilder();
		for (Clause query : queries) {
			List<String> variables = new ArrayList<String>();
			for (Atom atom : query.body)
				for (String term : atom.terms)
					if (term.startsWith("?") && !variables.contains(term))
						variables.add(term);
			Set<String> answers = new LinkedHashSet<String>();
			for (Map<String, String> binding : matches(query.body)) {
				List<String> values = new ArrayList<String>();
				for (String variable : variables)
					values.add(variable + " = " + binding.get(variable));
				answers.add(values.isEmpty() ? "yes" : String.join(", ", values));
			}
			out.append("?- ");
			for (int i = 0; i < query.body.size(); i++)
				out.append(i > 0 ? ", " : "").append(query.body.get(i));
			out.append(".\n");
			for (String a : answers)
				out.append(a).append('\n');
			if (answers.isEmpty())
				out.append("No answer.\n");
			out.append('\n');
		}
		return out.toString();
	}
}
