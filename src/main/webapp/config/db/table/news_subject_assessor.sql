create table news_subject_assessor
(
id int identity not null,
subject_id int null,
user_id int null,
primary key (id)
)
