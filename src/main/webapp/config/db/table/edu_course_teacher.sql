create table edu_course_teacher
(
id varchar(50) not null,
courseid int null,
userid int null,
primary key (id)
)
