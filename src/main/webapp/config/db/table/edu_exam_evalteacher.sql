create table edu_exam_evalteacher
(
id varchar(50) not null,
examid int null,
userid int null,
primary key (id)
)
