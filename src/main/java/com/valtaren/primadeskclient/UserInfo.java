/*
 * A plain holder with one getter and one setter per field and no checks. Every field is null until
 * it is set, and any value, null included, is stored exactly as passed.
 */
package com.valtaren.primadeskclient;

/**
 * The logged-in user's profile as the server gives it. The password and hint answer are kept so
 * a profile edit can send them back unchanged when the user leaves those fields empty.
 */
class UserInfo {
	private String email;
	private String firstName;
	private String lastName;
	private String hintQuestion;
	private String passwordNotChange;
	private String hintQuestionAnswerNotChange;

	String getEmail() {
		return email;
	}

	void setEmail(String email) {
		this.email = email;
	}

	String getFirstName() {
		return firstName;
	}

	void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	String getLastName() {
		return lastName;
	}

	void setLastName(String lastName) {
		this.lastName = lastName;
	}

	String getHintQuestion() {
		return hintQuestion;
	}

	void setHintQuestion(String hintQuestion) {
		this.hintQuestion = hintQuestion;
	}

	String getPasswordNotChange() {
		return passwordNotChange;
	}

	/**
	 * Stores whatever the server sent, null included; getPasswordNotChange returns that same
	 * value.
	 */
	void setPasswordNotChange(String password) {
		passwordNotChange = password;
	}

	String getHintQuestionAnswerNotChange() {
		return hintQuestionAnswerNotChange;
	}

	void setHintQuestionAnswerNotChange(String answer) {
		hintQuestionAnswerNotChange = answer;
	}
}
