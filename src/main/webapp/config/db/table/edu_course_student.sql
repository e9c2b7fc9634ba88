create table edu_course_student
(
id varchar(50) not null,
courseid int null,
userid int null,
primary key (id)
)
