package app.subject

class SubjectFactory
